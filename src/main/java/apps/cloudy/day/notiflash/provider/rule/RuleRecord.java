/*
 * Collects a rule's columns in ContentValues through chained setters and inserts them with save.
 */
package apps.cloudy.day.notiflash.provider.rule;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import apps.cloudy.day.notiflash.provider.PackageContract.PackageTable;

/**
 * One rule to store; saving replaces the package's earlier rule.
 */
public class RuleRecord {

    /**
     * Keys are the PackageTable column names, so the map goes to the provider unchanged. A setter
     * called twice keeps the last value.
     */
    private final ContentValues values = new ContentValues();

    public RuleRecord setPackageName(String packageName) {
        values.put(PackageTable.PACKAGE_NAME, packageName);
        return this;
    }

    public RuleRecord setFlashOn(int flashOn) {
        values.put(PackageTable.FLASH_ON, flashOn);
        return this;
    }

    public RuleRecord setFlashOff(int flashOff) {
        values.put(PackageTable.FLASH_OFF, flashOff);
        return this;
    }

    public RuleRecord setFlashReps(int flashReps) {
        values.put(PackageTable.FLASH_REPS, flashReps);
        return this;
    }

    public Uri save(ContentResolver resolver) {
        // All four columns are NOT NULL, so every setter should run first. The returned URI ends
        // in the new row id.
        return resolver.insert(PackageTable.CONTENT_URI, values);
    }
}
