/*
 * Robolectric tests for MainActivity's rules list, add and edit dialogs, swipe and multi-select
 * removal, and flash playback. Each test checks both the screen and the rows the rules content
 * provider holds afterwards. setUp installs three launchable apps, makes AsyncTasks run inline and
 * registers a bindable flash service. Each test stores its rules before start(), because the list
 * loads when the activity is set up. After every click, TestApps.idle() drains the main looper so
 * that posted results land before the assertions run. list() lays the RecyclerView out again each
 * time, so rows created after a reload exist as children.
 */
package apps.cloudy.day.notiflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import apps.cloudy.day.notiflash.provider.rule.RuleCursor;
import apps.cloudy.day.notiflash.provider.rule.RuleQuery;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestApps.runTasksAtOnce();
        // MainActivity binds to the flash service, so the binding must be registered before any
        // activity is built.
        TestApps.bindableFlashService();
        // Installed out of label order, so the sorted list shows the activity's own ordering
        // rather than the install order.
        TestApps.install("com.example.zeta", "Zeta");
        TestApps.install("com.example.alpha", "Alpha");
        TestApps.install("com.example.beta", "Beta");
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the results that the inline AsyncTasks posted while the activity started.
        TestApps.idle();
    }

    /** The rules list (SuperRecyclerView's own RecyclerView), laid out so its rows exist. */
    private RecyclerView list() {
        return laidOut((RecyclerView) activity.findViewById(android.R.id.list));
    }

    /**
     * A RecyclerView creates child rows only after measure and layout. A measure spec of 0 means
     * UNSPECIFIED, and the 1000x2000 frame holds the few rows these tests touch.
     */
    private static RecyclerView laidOut(RecyclerView recycler) {
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns {flashOn, flashOff, flashReps} of the first stored row for the package, or null when
     * none is stored. The cursor is closed in finally even if a read throws.
     */
    private static int[] stored(String packageName) {
        RuleCursor cursor = new RuleQuery().packageName(packageName)
                .query(RuntimeEnvironment.getApplication().getContentResolver(), null);
        try {
            return cursor.moveToNext() ? new int[]{cursor.getFlashOn(), cursor.getFlashOff(),
                    cursor.getFlashReps()} : null;
        } finally {
            cursor.close();
        }
    }

    private static AlertDialog optionsDialog() {
        // The cast holds because the app's dialogs, including the AlertDialogPro stub, extend
        // appcompat's AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static SeekBar bar(Dialog dialog, int id) {
        return (SeekBar) dialog.findViewById(id);
    }

    @Test
    public void startListsRulesSortedByLabelAndDropsAppsWithoutLaunchIntent() {
        TestApps.rule("com.example.zeta", 500, 1000, 3);
        TestApps.rule("com.example.alpha", 1250, 50, 7);
        // com.example.gone is never installed, so it has no launch intent. The test expects its
        // row to be left out of the list and also deleted from storage.
        TestApps.rule("com.example.gone", 100, 100, 1);

        start();
        RecyclerView recycler = list();

        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Alpha", text(recycler.getChildAt(0), android.R.id.text1));
        // 1250 ms is shown as seconds and zero-padded milliseconds: 1s:250ms. 50 ms is shown as
        // 0s:050ms.
        assertEquals("1s:250ms", text(recycler.getChildAt(0), R.id.flash_on));
        assertEquals("0s:050ms", text(recycler.getChildAt(0), R.id.flash_off));
        assertEquals("7", text(recycler.getChildAt(0), R.id.flash_reps));
        assertEquals("Zeta", text(recycler.getChildAt(1), android.R.id.text1));
        assertNull(stored("com.example.gone"));
    }

    @Test
    public void addPicksAnAppWithoutRuleAndStoresItsRoundedRule() {
        // Zeta already has a rule, so the picker leaves it out.
        TestApps.rule("com.example.zeta", 500, 1000, 3);
        start();

        shadowOf(activity).clickMenuItem(R.id.action_add);
        TestApps.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView apps = laidOut((RecyclerView) picker.findViewById(android.R.id.list));
        // Launchable apps without a rule, by label: this app's own launcher among them.
        assertEquals(3, apps.getAdapter().getItemCount());
        assertEquals("Alpha", text(apps.getChildAt(0), android.R.id.text1));
        assertEquals("Beta", text(apps.getChildAt(1), android.R.id.text1));

        // Row 1 is Beta, the second row in label order.
        apps.getChildAt(1).performClick();
        TestApps.idle();
        assertFalse(picker.isShowing());
        AlertDialog options = optionsDialog();
        // The test expects values rounded up to a multiple of 50 on save: 120 becomes 150 and 51
        // becomes 100. Repetitions are stored as set (4).
        bar(options, R.id.flash_on).setProgress(120);
        bar(options, R.id.flash_off).setProgress(51);
        bar(options, R.id.flash_reps).setProgress(4);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();

        assertEquals(150, stored("com.example.beta")[0]);
        assertEquals(100, stored("com.example.beta")[1]);
        assertEquals(4, stored("com.example.beta")[2]);
        // The new Beta rule sorts ahead of Zeta, so it becomes row 0.
        assertEquals("Beta", text(list().getChildAt(0), android.R.id.text1));
    }

    @Test
    public void pickerClosesOnCancelAndOnOutsideTap() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        TestApps.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker must also close when the user taps outside it. The negative button is checked
        // next.
        assertTrue(shadowOf(picker).isCancelableOnTouchOutside());

        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApps.idle();
        assertFalse(picker.isShowing());
    }

    @Test
    public void tapOpensStoredValuesDefaultsResetsAndOkReplaces() {
        TestApps.rule("com.example.alpha", 1250, 50, 7);
        start();

        list().getChildAt(0).performClick();
        TestApps.idle();
        AlertDialog options = optionsDialog();
        assertEquals(1250, bar(options, R.id.flash_on).getProgress());
        assertEquals(50, bar(options, R.id.flash_off).getProgress());
        assertEquals(7, bar(options, R.id.flash_reps).getProgress());

        // Neutral resets every bar to the resource defaults but leaves the dialog open. OK then
        // stores those defaults.
        options.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(options.isShowing());
        int defaultDuration = activity.getResources().getInteger(R.integer.default_flash_duration_interval);
        assertEquals(defaultDuration, bar(options, R.id.flash_on).getProgress());
        assertEquals(defaultDuration, bar(options, R.id.flash_off).getProgress());
        assertEquals(activity.getResources().getInteger(R.integer.default_flash_repetitions),
                bar(options, R.id.flash_reps).getProgress());

        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        assertEquals(defaultDuration, stored("com.example.alpha")[0]);
    }

    @Test
    public void cancelKeepsTheRule() {
        TestApps.rule("com.example.alpha", 1250, 50, 7);
        start();

        list().getChildAt(0).performClick();
        TestApps.idle();
        AlertDialog options = optionsDialog();
        bar(options, R.id.flash_on).setProgress(300);
        // Cancel discards the moved bar, so the stored on-time stays 1250.
        options.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApps.idle();

        assertEquals(1250, stored("com.example.alpha")[0]);
    }

    @Test
    public void swipeRemovesTheRowsRule() {
        TestApps.rule("com.example.zeta", 500, 1000, 3);
        TestApps.rule("com.example.alpha", 1250, 50, 7);
        start();
        ActivePackagesFragment fragment = (ActivePackagesFragment) activeFragment();
        RecyclerView recycler = list();

        assertTrue(fragment.canDismiss(0));
        // Calls the swipe callback directly with position 0, which is Alpha, the first row by
        // label.
        fragment.onDismiss(recycler, new int[]{0});
        TestApps.idle();

        assertNull(stored("com.example.alpha"));
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void longPressSelectsRowsAndTrashRemovesThem() {
        TestApps.rule("com.example.zeta", 500, 1000, 3);
        TestApps.rule("com.example.alpha", 1250, 50, 7);
        TestApps.rule("com.example.beta", 100, 100, 1);
        start();
        ActivePackagesFragment fragment = (ActivePackagesFragment) activeFragment();
        View decor = activity.getWindow().getDecorView();

        // A long press starts selection. While any row is selected, canDismiss is false, so
        // swiping is off.
        list().getChildAt(0).performLongClick();
        TestApps.idle();
        assertTrue(list().getChildAt(0).isActivated());
        assertFalse(fragment.canDismiss(0));
        // Rows are Alpha, Beta, Zeta by label. Clicking row 2 adds Zeta, so the context bar title
        // counts 2.
        list().getChildAt(2).performClick();
        assertEquals("2", ((ActionBarContextView) decor.findViewById(R.id.action_context_bar))
                .getTitle().toString());
        // Deselecting and selecting again keeps the mode.
        list().getChildAt(2).performClick();
        list().getChildAt(2).performClick();

        // Trash deletes Alpha and Zeta, leaving only Beta. Selection ends, so swiping is allowed
        // again.
        decor.findViewById(R.id.action_trash).performClick();
        TestApps.idle();

        assertNull(stored("com.example.alpha"));
        assertNull(stored("com.example.zeta"));
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(fragment.canDismiss(0));
    }

    @Test
    public void deselectingTheLastRowEndsSelection() {
        TestApps.rule("com.example.alpha", 1250, 50, 7);
        start();
        ActivePackagesFragment fragment = (ActivePackagesFragment) activeFragment();

        list().getChildAt(0).performLongClick();
        // A click on a selected row deselects it. Deselecting the only selected row ends selection
        // mode.
        list().getChildAt(0).performClick();
        TestApps.idle();

        assertTrue(fragment.canDismiss(0));
        assertFalse(list().getChildAt(0).isActivated());
    }

    @Test
    public void savingARulePlaysItThroughTheBoundServiceAndShowsProgress() {
        // The camera permission is granted before saving, so the playback path runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestApps.rule("com.example.alpha", 1250, 50, 7);
        start();

        list().getChildAt(0).performClick();
        TestApps.idle();
        AlertDialog options = optionsDialog();
        // With 100 ms on, 100 ms off and 2 repetitions, the subtitle shows 1/2 right after saving.
        // It shows 2/2 once one 200 ms on+off cycle has passed, and is cleared after the second
        // 100 ms on-period. idleFor advances the clock; plain idle() would not.
        bar(options, R.id.flash_on).setProgress(100);
        bar(options, R.id.flash_off).setProgress(100);
        bar(options, R.id.flash_reps).setProgress(2);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        assertEquals("1/2", activity.getSupportActionBar().getSubtitle().toString());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("2/2", activity.getSupportActionBar().getSubtitle().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(activity.getSupportActionBar().getSubtitle());
    }

    private Fragment activeFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.active_packages);
    }
}
