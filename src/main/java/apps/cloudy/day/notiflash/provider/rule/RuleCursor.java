/*
 * Wraps a provider cursor with typed getters that look up each rules column by name on every call.
 */
package apps.cloudy.day.notiflash.provider.rule;

import android.database.Cursor;
import android.database.CursorWrapper;

import apps.cloudy.day.notiflash.provider.PackageContract.PackageTable;

/**
 * Reads the rules table's columns by name.
 */
public class RuleCursor extends CursorWrapper {

    public RuleCursor(Cursor cursor) {
        super(cursor);
    }

    public String getPackageName() {
        // getColumnIndexOrThrow throws IllegalArgumentException if the query's projection left the
        // column out.
        return getString(getColumnIndexOrThrow(PackageTable.PACKAGE_NAME));
    }

    public int getFlashOn() {
        return getInt(getColumnIndexOrThrow(PackageTable.FLASH_ON));
    }

    public int getFlashOff() {
        return getInt(getColumnIndexOrThrow(PackageTable.FLASH_OFF));
    }

    public int getFlashReps() {
        return getInt(getColumnIndexOrThrow(PackageTable.FLASH_REPS));
    }
}
