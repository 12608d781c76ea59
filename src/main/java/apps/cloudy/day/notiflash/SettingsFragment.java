/*
 * Builds the settings screen from the prefs XML resource and wires its entries: donate, analytics
 * consent, open-source licenses and the version row. Turning analytics off is not applied
 * directly: the change is rejected and a dialog asks for confirmation, and only the opt-out button
 * writes false. While resumed, the fragment listens to the default shared preferences and copies
 * each changed boolean back into its checkbox, so the screen follows values written through
 * PrefsUtils.
 */
package apps.cloudy.day.notiflash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.alertdialogpro.AlertDialogPro;

import apps.cloudy.day.notiflash.util.PrefsUtils;
import util.log.Logger;
import de.psdev.licensesdialog.LicensesDialog;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private CheckBoxPreference analyticsPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("onCreate");

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.prefs);

        findPreference("donate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((SettingsActivity) getActivity()).donate();
                return true;
            }
        });
        analyticsPreference = (CheckBoxPreference) findPreference("enable_analytics");
        analyticsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = true;
                // Checking the box is accepted as is; only unchecking goes through the
                // confirmation dialog.
                if (!(Boolean) newValue) {
                    new AlertDialogPro.Builder(getActivity())
                            .setCancelable(true)
                            .setTitle(R.string.analytics_title)
                            .setMessage(R.string.analytics_message)
                            .setNegativeButton(R.string.analytics_opt_out, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opting out stores false and unchecks the box by hand,
                                    // because the change itself was rejected below.
                                    PrefsUtils.putBoolean(getActivity(), "enable_analytics", false);
                                    analyticsPreference.setChecked(false);
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.analytics_opt_in, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opting in only closes the dialog, so the box stays checked.
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                    // Returning false rejects the unchecking, so nothing is stored until the user
                    // chooses opt-out.
                    result = false;
                }
                return result;
            }
        });
        findPreference("open_source_licenses").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new LicensesDialog.Builder(getActivity())
                        .setNotices(R.raw.notices)
                        .build().show();
                return true;
            }
        });
        Preference appVersionPreference = findPreference("app_version");
        appVersionPreference.setTitle(getString(R.string.developer_name));
        // The version name comes from getAppVersion and is null when the package lookup throws.
        appVersionPreference.setSummary(getString(R.string.pref_version, getAppVersion(getActivity())));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so checkboxes are synced only while the
        // screen is in front.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        // Keys with no matching preference give null and fail the instanceof check, as do
        // non-checkbox preferences, so only checkboxes are updated.
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(PrefsUtils.getBoolean(getActivity(), key, false));
        }
    }

    private String getAppVersion(Context context) {
        String version = null;
        try {
            // Reads the version name of this app's own package; any exception leaves the result
            // null.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return version;
    }

}
