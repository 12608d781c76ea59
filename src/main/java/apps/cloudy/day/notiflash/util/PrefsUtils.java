/*
 * Reads and writes boolean flags in the app's default shared preferences, fetching the preferences
 * object again on every call.
 */
package apps.cloudy.day.notiflash.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Util to read / save shared prefs.
 */
public class PrefsUtils {

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after this call sees the new value.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

}
