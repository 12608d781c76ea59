/*
 * Starts the backup and restore tasks for rules and settings on external storage, once storage is
 * mounted and write permission is held. Each public action checks isSdCardMounted first and
 * hasStoragePermission second. If permission has to be requested, the action stops there, and the
 * host is expected to pass the answer to handlePermissionResult, which reruns the action that
 * matches the request code. A backup that would replace an existing file goes through
 * confirmOverwrite, which deletes the file and calls the same backup again so that the second pass
 * reaches the task.
 */
package apps.cloudy.day.notiflash.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;

import apps.cloudy.day.notiflash.R;
import apps.cloudy.day.notiflash.util.task.BackupPrefsTask;
import apps.cloudy.day.notiflash.util.task.BackupRulesTask;
import apps.cloudy.day.notiflash.util.task.RestorePrefsTask;
import apps.cloudy.day.notiflash.util.task.RestoreRulesTask;

import java.io.File;

/**
 * A helper class to start backup, and restore tasks.
 */
public class BackupHelper {
    /**
     * Host for toasts, dialogs and permission requests; release clears it, so the public methods
     * are only usable before that call.
     */
    private Activity activity;

    public BackupHelper(Activity activity) {
        this.activity = activity;
    }

    public void backupRules() {
        // 3001 is the request code that handlePermissionResult maps back to backupRules. The &&
        // stops at an unmounted card, so no permission is requested in that case.
        if (isSdCardMounted() && hasStoragePermission(3001)) {
            File fileBackup = getBackupFile("flashifications_rules.txt");
            if (fileBackup != null && fileBackup.exists()) {
                // An existing file is never written over directly: the user must confirm, then
                // confirmOverwrite deletes it and calls backupRules again.
                confirmOverwrite(fileBackup);
            } else {
                // The task writes on a background thread and shows its own result toast.
                new BackupRulesTask(activity).execute(fileBackup);
            }
        }
    }

    public void restoreRules() {
        // Once permission is granted, code 3002 leads back here.
        if (isSdCardMounted() && hasStoragePermission(3002)) {
            File fileBackup = getBackupFile("flashifications_rules.txt");
            if (fileBackup != null && fileBackup.exists()) {
                new RestoreRulesTask(activity).execute(fileBackup);
            } else {
                // A missing backup gives a short toast here and never starts the task.
                Toast.makeText(activity, R.string.toast_rules_backup_not_found, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public void backupPrefs() {
        // Same flow as backupRules, for the settings file, with request code 4001.
        if (isSdCardMounted() && hasStoragePermission(4001)) {
            File fileBackup = getBackupFile("flashifications_prefs.txt");
            if (fileBackup != null && fileBackup.exists()) {
                confirmOverwrite(fileBackup);
            } else {
                new BackupPrefsTask(activity).execute(fileBackup);
            }
        }
    }

    public void restorePrefs() {
        // Same flow as restoreRules, for the settings file, with request code 4002.
        if (isSdCardMounted() && hasStoragePermission(4002)) {
            File fileBackup = getBackupFile("flashifications_prefs.txt");
            if (fileBackup != null && fileBackup.exists()) {
                new RestorePrefsTask(activity).execute(fileBackup);
            } else {
                Toast.makeText(activity, R.string.toast_settings_backup_not_found,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only card or any other state also shows the toast and
        // returns false.
        boolean mounted = state.equals(Environment.MEDIA_MOUNTED);
        if (!mounted) {
            Toast.makeText(activity, R.string.toast_sdcard_unavailable, Toast.LENGTH_LONG)
                    .show();
        }
        return mounted;
    }

    /**
     * Returns true only when write permission is already granted. Otherwise it returns false: on
     * API 23 and later after starting a request, so the caller stops and waits for
     * handlePermissionResult, and on older APIs after showing a toast.
     */
    private boolean hasStoragePermission(int permRequestType) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If storage permission is not granted and
            // we are on Android M or later then request via permissions API.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permRequestType);
            } else {
                // If we are on < M, just show a Toast. Nothing we can do.
                Toast.makeText(activity, R.string.perm_external_storage_not_granted,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            return true;
        }
        // Reached only after a permission request has been started.
        return false;
    }

    /**
     * Only the first grant result is read, because each request asks for this one permission. An
     * empty result array counts as denied and shows the toast.
     */
    public void handlePermissionResult(int requestCode, @NonNull String[] permissions,
                                       @NonNull int[] grantResults) {
        // Check if we have received the Storage write permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // If permission granted, restart the corresponding backup/restore operation.
            switch (requestCode) {
                // These cases match the codes each action passes to hasStoragePermission; a grant
                // with any other code does nothing.
                case 3001:
                    backupRules();
                    break;
                case 3002:
                    restoreRules();
                    break;
                case 4001:
                    backupPrefs();
                    break;
                case 4002:
                    restorePrefs();
                    break;
            }
        } else {
            // A denial leaves the action undone, and the user has to start it again.
            Toast.makeText(activity, R.string.perm_external_storage_not_granted,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drops the activity reference; call this once the host no longer needs the helper.
     */
    public void release() {
        activity = null;
    }

    private File getBackupFile(String fileName) {
        // Backups live in a fixed folder at the root of external storage, for example
        // <root>/Flashifications/flashifications_rules.txt, and the folder is created on first
        // use.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "/Flashifications");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Always returns a File object, whether or not the file exists yet.
        return new File(dir, fileName);
    }

    /**
     * Asks before replacing a backup. OK deletes the old file and reruns the backup method chosen
     * by the file name; Cancel leaves the file as it is.
     */
    private void confirmOverwrite(final File backupFile) {
        Dialog dialog = new AlertDialogPro.Builder(activity).setCancelable(true)
                .setTitle(activity.getString(R.string.dialog_overwrite_backup_title))
                .setMessage(activity.getString(R.string.dialog_overwrite_backup_message))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Delete old one
                        String fileName = backupFile.getName();
                        // Deleting first is what lets the rerun reach the task instead of opening
                        // this dialog again.
                        backupFile.delete();
                        //Re-start backup
                        if (fileName.equals("flashifications_rules.txt")) {
                            backupRules();
                        } else if (fileName.equals("flashifications_prefs.txt")) {
                            backupPrefs();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }
}
