/*
 * Returns the screen density scale from system resources, without needing a Context.
 */
package apps.cloudy.day.notiflash.util;

import android.content.res.Resources;

public class DisplayUtils {
    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
