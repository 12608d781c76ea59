/*
 * Constants shared by the provider and the rule classes, so that the SQL table, the content URI
 * and the column keys always agree.
 */
package apps.cloudy.day.notiflash.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names of the rules provider: its authority, the table's content URI and its columns.
 */
public final class PackageContract {

    public static final String AUTHORITY = "apps.cloudy.day.notiflash.provider";

    private PackageContract() {}

    /**
     * One flash rule per package: on and off times in ms, and repetitions.
     */
    public static final class PackageTable implements BaseColumns {
        public static final String TABLE_NAME = "package";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * Unique in the table, which makes a save replace a row rather than duplicate it.
         */
        public static final String PACKAGE_NAME = "package_name";
        public static final String FLASH_ON = "flash_on";
        public static final String FLASH_OFF = "flash_off";
        public static final String FLASH_REPS = "flash_reps";
    }
}
