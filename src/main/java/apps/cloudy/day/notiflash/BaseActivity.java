/*
 * Base activity that wraps its context with Calligraphy and, on creation, records the SDK level
 * and device details as Firebase Analytics user properties. It keeps analytics collection in step
 * with the "enable_analytics" preference. The listener is registered in onStart and removed in
 * onStop. onStart also applies the current value once, so a change made while the activity was
 * stopped still takes effect.
 */
package apps.cloudy.day.notiflash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import apps.cloudy.day.notiflash.util.PrefsUtils;

public class BaseActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate, which the lifecycle runs before onStart and onStop use it.
     */
    private SharedPreferences preferences;
    private FirebaseAnalytics analytics;
    protected Handler handler = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("sdk", String.valueOf(Build.VERSION.SDK_INT));
        analytics.setUserProperty("manufacturer", Build.MANUFACTURER);
        analytics.setUserProperty("device", Build.DEVICE);
        analytics.setUserProperty("model", Build.MODEL);
    }

    @Override
    protected void onStart() {
        super.onStart();

        preferences.registerOnSharedPreferenceChangeListener(this);
        // The listener is called directly so the stored value is applied even when no change event
        // follows.
        onSharedPreferenceChanged(preferences, "enable_analytics");
    }

    @Override
    protected void onStop() {
        super.onStop();

        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Other keys are ignored. PrefsUtils defaults to true, so collection stays on until the
        // user turns it off.
        if (key.equals("enable_analytics")) {
            // Enable/disable analytics logging
            boolean enableAnalytics = PrefsUtils
                    .getBoolean(this, "enable_analytics", true);
            analytics.setAnalyticsCollectionEnabled(enableAnalytics);
        }
    }

}
