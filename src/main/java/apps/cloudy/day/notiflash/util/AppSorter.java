/*
 * Sorts lists of resolved apps, or of AppItem wrappers, in place by their visible label, ignoring
 * case. Each comparison loads both labels again from the PackageManager, so sorting n items loads
 * labels on the order of n log n times. The passed list is reordered; nothing new is returned.
 */
package apps.cloudy.day.notiflash.util;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import apps.cloudy.day.notiflash.model.AppItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorting apps alphabetically.
 */
public class AppSorter {

    public static void sortByLabel(final PackageManager packageManager, List<ResolveInfo> apps) {
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo o1, ResolveInfo o2) {
                return compareLabels(o1, o2);
            }

            public int compareLabels(ResolveInfo a, ResolveInfo b) {
                // Labels are loaded afresh on every comparison and never cached. Labels that
                // differ only in case, such as "Maps" and "maps", compare as equal and keep their
                // input order, because Collections.sort is stable.
                String labelA = a.loadLabel(packageManager).toString();
                String labelB = b.loadLabel(packageManager).toString();
                return labelA.compareToIgnoreCase(labelB);
            }
        });
    }

    public static void sortAppItemsByLabel(final PackageManager packageManager,
                                           List<AppItem> appItems) {
        Collections.sort(appItems, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem lhs, AppItem rhs) {
                return compareLabels(lhs, rhs);
            }

            public int compareLabels(AppItem a, AppItem b) {
                // Same label rule as sortByLabel, reached through the wrapped ResolveInfo.
                String labelA = a.resolveInfo.loadLabel(packageManager).toString();
                String labelB = b.resolveInfo.loadLabel(packageManager).toString();
                return labelA.compareToIgnoreCase(labelB);
            }
        });
    }
}
