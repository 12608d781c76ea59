/*
 * Robolectric tests for the settings screen, opened as a user would: MainActivity's settings menu
 * item starts it, and the captured intent builds SettingsActivity. The tests cover the analytics
 * opt-out dialog, the licence notices, the donate link, and a checkbox that tracks the stored
 * preference. Analytics is unchecked through its change listener, which must refuse the change and
 * ask first. The stored value is read back through PrefsUtils.
 */
package apps.cloudy.day.notiflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apps.cloudy.day.notiflash.util.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        // MainActivity binds to the flash service while starting, so the binding is registered
        // even though only settings are tested.
        TestApps.bindableFlashService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Robolectric records the started intent instead of launching it, so the activity is built
        // from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        TestApps.idle();
        // The preference fragment sits in android.R.id.content.
        fragment = (PreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private CheckBoxPreference analytics() {
        return (CheckBoxPreference) fragment.findPreference("enable_analytics");
    }

    /** Unchecking analytics, as a tap does: the change listener decides. */
    private AlertDialog uncheckAnalytics() {
        // The listener must return false, so the tap alone never unchecks the box; it shows a
        // confirmation dialog instead.
        assertFalse(analytics().getOnPreferenceChangeListener().onPreferenceChange(analytics(), false));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheFourPreferencesWithTheManifestVersion() {
        assertTrue(analytics().isChecked());
        assertTrue(fragment.findPreference("donate") != null);
        assertTrue(fragment.findPreference("open_source_licenses") != null);
        Preference version = fragment.findPreference("app_version");
        assertEquals(activity.getString(R.string.developer_name), version.getTitle().toString());
        assertEquals("Version 1.0", version.getSummary().toString());
    }

    @Test
    public void optOutStoresFalseAndUnchecks() {
        AlertDialog dialog = uncheckAnalytics();
        assertTrue(dialog.isShowing());
        // Until the user answers, the box stays checked.
        assertTrue(analytics().isChecked());

        // The negative button is the opt-out. The default of true in getBoolean proves that false
        // was actually written.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApps.idle();

        assertFalse(analytics().isChecked());
        assertFalse(PrefsUtils.getBoolean(activity, "enable_analytics", true));
    }

    @Test
    public void optInKeepsAnalyticsOn() {
        AlertDialog dialog = uncheckAnalytics();

        // The positive button keeps analytics on, and the stored value stays true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();

        assertFalse(dialog.isShowing());
        assertTrue(analytics().isChecked());
        assertTrue(PrefsUtils.getBoolean(activity, "enable_analytics", true));
    }

    @Test
    public void licencesDialogShowsTheNotices() {
        Preference licences = fragment.findPreference("open_source_licenses");
        licences.getOnPreferenceClickListener().onPreferenceClick(licences);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        // The notices WebView has no id to look up, so the dialog's view tree is searched.
        WebView notices = findWebView(dialog.getWindow().getDecorView());
        assertTrue(shadowOf(notices).getLastLoadDataWithBaseURL().data.contains("SuperRecyclerView"));
    }

    /**
     * Depth-first search that returns the first WebView found in child order, or null when the
     * tree has none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void donateOpensTheStorePage() {
        Preference donate = fragment.findPreference("donate");
        donate.getOnPreferenceClickListener().onPreferenceClick(donate);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Donate opens the store page for the app's own package id.
        assertEquals("market://details?id=apps.cloudy.day.notiflash", intent.getDataString());
    }

    @Test
    public void checkboxFollowsAValueWrittenElsewhere() {
        // The value is written straight to the default preferences, without going through the
        // fragment. The checkbox must still follow it, so the fragment must react to preference
        // changes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_analytics", false).commit();

        assertFalse(analytics().isChecked());
    }
}
