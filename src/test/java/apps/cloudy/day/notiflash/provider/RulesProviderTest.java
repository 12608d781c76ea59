/*
 * Robolectric tests for the rules content provider, driven through the RuleRecord, RuleQuery and
 * RuleCursor helpers. They check that saving a rule for an existing package replaces it instead of
 * adding a row. They also check that query and delete can be narrowed to one package, and that
 * every save and delete notifies observers of PackageTable.CONTENT_URI. save() idles the main
 * looper each time, so notifications are counted before the assertions.
 */
package apps.cloudy.day.notiflash.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.cloudy.day.notiflash.provider.PackageContract.PackageTable;
import apps.cloudy.day.notiflash.provider.rule.RuleCursor;
import apps.cloudy.day.notiflash.provider.rule.RuleQuery;
import apps.cloudy.day.notiflash.provider.rule.RuleRecord;

@RunWith(RobolectricTestRunner.class)
public class RulesProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Counts every delivered onChange. The null Handler means the observer posts nothing of its
     * own.
     */
    private static class CountingObserver extends ContentObserver {
        int changes;

        CountingObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            changes++;
        }
    }

    private void save(String packageName, int on, int off, int reps) {
        new RuleRecord().setPackageName(packageName).setFlashOn(on).setFlashOff(off)
                .setFlashReps(reps).save(resolver);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveReplaceAndDeleteEachNotifyTheContentUri() {
        CountingObserver observer = new CountingObserver();
        // notifyForDescendants is true, so notifications on item URIs below CONTENT_URI also
        // count.
        resolver.registerContentObserver(PackageTable.CONTENT_URI, true, observer);

        save("com.example.a", 500, 1000, 3);
        assertEquals(1, observer.changes);
        // A second save for the same package must replace the row: 2 notifications, one row, with
        // the newer values 250, 750 and 5.
        save("com.example.a", 250, 750, 5);
        assertEquals(2, observer.changes);

        RuleCursor cursor = new RuleQuery().packageName("com.example.a").query(resolver, null);
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToNext());
        assertEquals("com.example.a", cursor.getPackageName());
        assertEquals(250, cursor.getFlashOn());
        assertEquals(750, cursor.getFlashOff());
        assertEquals(5, cursor.getFlashReps());
        cursor.close();

        // delete returns the number of rows removed: 1 here. It makes the third notification once
        // the looper is idled.
        assertEquals(1, new RuleQuery().packageName("com.example.a").delete(resolver));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, observer.changes);
        cursor = new RuleQuery().query(resolver, null);
        assertFalse(cursor.moveToNext());
        cursor.close();
    }

    @Test
    public void packageNameNarrowsQueryAndDeleteToThatPackage() {
        save("com.example.a", 500, 1000, 3);
        save("com.example.b", 100, 200, 1);

        RuleCursor cursor = new RuleQuery().packageName("com.example.b").query(resolver, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        assertEquals("com.example.b", cursor.getPackageName());
        cursor.close();

        // Deleting b must leave a untouched, so a query with no package filter still finds one
        // row.
        new RuleQuery().packageName("com.example.b").delete(resolver);
        cursor = new RuleQuery().query(resolver, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        assertEquals("com.example.a", cursor.getPackageName());
        cursor.close();
    }
}
