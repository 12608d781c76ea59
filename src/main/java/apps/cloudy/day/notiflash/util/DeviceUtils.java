/*
 * Reports whether the build's manufacturer string equals one fixed name, ignoring case.
 */
package apps.cloudy.day.notiflash.util;

import android.os.Build;

public class DeviceUtils {

    /**
     * Whether the device in use is a Samsung one.
     */
    public static boolean isSamsung() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

}
