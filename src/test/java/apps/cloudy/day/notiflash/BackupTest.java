/*
 * Robolectric tests of the backup and restore menu items, driven through MainActivity and checked
 * by toasts, files on external storage, provider rows and preferences. Each test starts with two
 * installed apps, mounted storage and write permission granted, then builds the activity. Files
 * are found by suffix: _rules.txt for rules and _prefs.txt for settings. The tests cover JSON rule
 * backups with overwrite confirmation, each failure toast, a settings round trip with a rejected
 * settings file, and a permission request that reruns a backup once granted.
 */
package apps.cloudy.day.notiflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import apps.cloudy.day.notiflash.provider.rule.RuleCursor;
import apps.cloudy.day.notiflash.provider.rule.RuleQuery;
import apps.cloudy.day.notiflash.util.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestApps.runTasksAtOnce();
        TestApps.bindableFlashService();
        TestApps.install("com.example.alpha", "Alpha");
        TestApps.install("com.example.beta", "Beta");
        // Storage is mounted and write permission granted before the activity is built, so menu
        // actions reach files without asking; one test withdraws the permission itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera permission is not granted here, so onCreate raises its camera request during
        // setup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Idles after the click so the menu action's work and toasts are done before the asserts
        // read them.
        TestApps.idle();
    }

    /** The backup file that BackupHelper names, found in its folder on external storage. */
    private static File backupFile(String suffix) {
        // Searches one folder level below the external storage root and returns the first file
        // whose name ends in the suffix, or null when nothing matches, as before any backup.
        File[] dirs = Environment.getExternalStorageDirectory().listFiles();
        // listFiles returns null for a path that is not a readable directory; the empty array
        // makes the loop run zero times.
        for (File dir : dirs != null ? dirs : new File[0]) {
            File[] files = dir.listFiles();
            for (File file : files != null ? files : new File[0]) {
                if (file.getName().endsWith(suffix)) {
                    return file;
                }
            }
        }
        return null;
    }

    private static void deleteAllRules() {
        // A RuleQuery with no package name deletes every row.
        new RuleQuery().delete(RuntimeEnvironment.getApplication().getContentResolver());
        TestApps.idle();
    }

    private static int ruleCount() {
        RuleCursor cursor = new RuleQuery().query(RuntimeEnvironment.getApplication().getContentResolver(), null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void rulesBackUpAsJsonAskBeforeOverwritingAndRestoreIntoTheList() throws Exception {
        // Two rules give a two-element JSON array whose objects carry packageName, flashOn,
        // flashOff and flashReps.
        TestApps.rule("com.example.alpha", 1250, 50, 7);
        TestApps.rule("com.example.beta", 100, 200, 1);

        click(R.id.action_backup_rules);
        assertEquals(activity.getString(R.string.toast_rules_backed_up_to_sdcard),
                ShadowToast.getTextOfLatestToast());
        JSONArray json = new JSONArray(read(backupFile("_rules.txt")));
        assertEquals(2, json.length());
        // The test does not assume an array order, so alpha is picked by its packageName.
        JSONObject alpha = json.getJSONObject(0).getString("packageName").equals("com.example.alpha")
                ? json.getJSONObject(0) : json.getJSONObject(1);
        assertEquals(1250, alpha.getInt("flashOn"));
        assertEquals(50, alpha.getInt("flashOff"));
        assertEquals(7, alpha.getInt("flashReps"));

        new RuleQuery().packageName("com.example.beta").delete(activity.getContentResolver());
        // With the file already there, backup asks before writing. Until the positive button is
        // pressed the file still holds both rules; afterwards it holds one, because beta was
        // removed.
        click(R.id.action_backup_rules);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(2, new JSONArray(read(backupFile("_rules.txt"))).length());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        assertEquals(1, new JSONArray(read(backupFile("_rules.txt"))).length());

        deleteAllRules();
        // Restoring into an empty table leaves one rule, and the list on screen,
        // android.R.id.list, shows that one item too.
        click(R.id.action_restore_rules);
        assertEquals(activity.getString(R.string.toast_rules_restored_from_sdcard),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, ruleCount());
        android.support.v7.widget.RecyclerView list =
                (android.support.v7.widget.RecyclerView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void rulesErrorsEachGiveTheirToast() throws Exception {
        // With no rules the backup writes no file at all and only shows the toast.
        click(R.id.action_backup_rules);
        assertEquals(activity.getString(R.string.toast_no_rules_to_backup), ShadowToast.getTextOfLatestToast());
        assertNull(backupFile("_rules.txt"));

        click(R.id.action_restore_rules);
        assertEquals(activity.getString(R.string.toast_rules_backup_not_found), ShadowToast.getTextOfLatestToast());

        TestApps.rule("com.example.alpha", 1250, 50, 7);
        click(R.id.action_backup_rules);
        // Overwrites a real backup with text that is not JSON, so restore finds the file but fails
        // to parse it.
        FileWriter writer = new FileWriter(backupFile("_rules.txt"));
        writer.write("not json");
        writer.close();
        click(R.id.action_restore_rules);
        assertEquals(activity.getString(R.string.toast_error_restoring_rules), ShadowToast.getTextOfLatestToast());

        // Unmounting comes last in the test because the cases before it need readable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.action_restore_rules);
        assertEquals(activity.getString(R.string.toast_sdcard_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsBackUpAndRestoreIntoThePreferences() throws Exception {
        // Restoring before any settings backup reports that no backup exists.
        click(R.id.action_restore_settings);
        assertEquals(activity.getString(R.string.toast_settings_backup_not_found),
                ShadowToast.getTextOfLatestToast());

        PrefsUtils.putBoolean(activity, "enable_analytics", false);
        click(R.id.action_backup_settings);
        assertEquals(activity.getString(R.string.toast_settings_backed_up_to_sdcard),
                ShadowToast.getTextOfLatestToast());
        // The settings file is only checked for being non-empty; its format is not read here.
        assertTrue(backupFile("_prefs.txt").length() > 0);

        PrefsUtils.putBoolean(activity, "enable_analytics", true);
        click(R.id.action_restore_settings);
        assertEquals(activity.getString(R.string.toast_settings_restored_from_sdcard),
                ShadowToast.getTextOfLatestToast());
        // Restore put back the false saved in the backup over the true set afterwards.
        assertFalse(PrefsUtils.getBoolean(activity, "enable_analytics", true));

        // A file replaced with a map that holds a class no setting has is refused whole.
        HashMap<String, Object> replaced = new HashMap<>();
        replaced.put("enable_analytics", true);
        replaced.put("last_run", new Date());
        // try-with-resources closes the stream, so the file is fully written before the restore
        // reads it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(backupFile("_prefs.txt")))) {
            out.writeObject(replaced);
        }
        click(R.id.action_restore_settings);
        assertEquals(activity.getString(R.string.toast_error_restoring_settings),
                ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsUtils.getBoolean(activity, "enable_analytics", true));
    }

    @Test
    public void withoutPermissionItAsksAndRunsAgainOnceGranted() throws Exception {
        // Denying write permission makes the backup ask for it instead of writing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestApps.rule("com.example.alpha", 1250, 50, 7);

        click(R.id.action_backup_rules);
        // The last request is the storage one; the camera request from onCreate came earlier.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(backupFile("_rules.txt"));

        // The storage request code is not 2001, so MainActivity hands this answer to BackupHelper;
        // a denial only shows the toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.perm_external_storage_not_granted),
                ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted answer to the same request runs the pending rules backup, which writes the one
        // rule.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestApps.idle();
        assertEquals(1, new JSONArray(read(backupFile("_rules.txt"))).length());
    }
}
