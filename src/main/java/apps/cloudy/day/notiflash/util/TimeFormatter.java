/*
 * Turns milliseconds into seconds-and-milliseconds text; for example, 1500 becomes "1s:500ms" and
 * 42 becomes "0s:042ms".
 */
package apps.cloudy.day.notiflash.util;

/**
 * Formatting time in millis to readable seconds.
 */
public class TimeFormatter {

    public static String formatDuration(int millis) {
        return String.format("%01ds:%03dms", millis / 1000, millis % 1000);
    }

}
