/*
 * Keeps the rules in one SQLite table in rules.db and exposes it through a ContentProvider. Every
 * operation ignores the passed URI and works on the package table. Inserts replace any row with
 * the same package name, and changes notify CONTENT_URI. Cursors returned by query watch that URI,
 * so they see those changes.
 */
package apps.cloudy.day.notiflash.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import apps.cloudy.day.notiflash.provider.PackageContract.PackageTable;

/**
 * Stores the flash rules in SQLite. Saving a package again replaces its row, and every change
 * notifies {@link PackageTable#CONTENT_URI}.
 */
public class PackageProvider extends ContentProvider {

    private DbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The URI is not matched, so the selection alone decides the rows; a null selection
        // returns every rule.
        Cursor cursor = dbHelper.getReadableDatabase().query(PackageTable.TABLE_NAME, projection,
                selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), PackageTable.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns one directory type for every URI:
        // vnd.android.cursor.dir/vnd.apps.cloudy.day.notiflash.provider.package.
        return "vnd.android.cursor.dir/vnd." + PackageContract.AUTHORITY + "." + PackageTable.TABLE_NAME;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Because package_name is UNIQUE, CONFLICT_REPLACE deletes an existing row for the package
        // and inserts the new one. The returned id is therefore a fresh _id, not the old one.
        long id = dbHelper.getWritableDatabase().insertWithOnConflict(PackageTable.TABLE_NAME, null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(1);
        return ContentUris.withAppendedId(PackageTable.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the count of affected rows from SQLite and notifies only when at least one row
        // changed.
        return notifyChange(dbHelper.getWritableDatabase().update(PackageTable.TABLE_NAME, values,
                selection, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return notifyChange(dbHelper.getWritableDatabase().delete(PackageTable.TABLE_NAME,
                selection, selectionArgs));
    }

    /**
     * Passes the count through so update and delete can return it; a count of zero sends no
     * notification.
     */
    private int notifyChange(int changedRows) {
        if (changedRows > 0) {
            getContext().getContentResolver().notifyChange(PackageTable.CONTENT_URI, null);
        }
        return changedRows;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // Database file rules.db at schema version 1; a higher version number would route
            // through onUpgrade.
            super(context, "rules.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps _id values from being reused after replaces and deletes. NOT
            // NULL on the flash columns makes every rule carry all three values.
            db.execSQL("CREATE TABLE " + PackageTable.TABLE_NAME + " ("
                    + PackageTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PackageTable.PACKAGE_NAME + " TEXT NOT NULL UNIQUE, "
                    + PackageTable.FLASH_ON + " INTEGER NOT NULL, "
                    + PackageTable.FLASH_OFF + " INTEGER NOT NULL, "
                    + PackageTable.FLASH_REPS + " INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version so far.
        }
    }
}
