/*
 * Static logging helpers that send every message to android.util.Log under one tag.
 */
package util.log;

import android.util.Log;

/**
 * The app's logger, over android.util.Log.
 */
public class Logger {

    private static final String TAG = "notiflash";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String format, Object... args) {
        // Formats with the default locale before logging: debug("%d rules", 3) logs "3 rules". A
        // format that does not match its arguments throws.
        Log.d(TAG, String.format(format, args));
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
