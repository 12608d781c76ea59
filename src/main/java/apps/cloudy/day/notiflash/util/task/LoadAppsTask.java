/*
 * Builds, off the main thread, an alphabetical list of launcher apps that do not have a rule yet,
 * then hands it to the listener on the main thread. Launcher activities come from the
 * PackageManager and rule package names come from the rule provider. Any activity whose package
 * already has a rule is dropped before the list is sorted by label.
 */
package apps.cloudy.day.notiflash.util.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import apps.cloudy.day.notiflash.provider.rule.RuleCursor;
import apps.cloudy.day.notiflash.provider.rule.RuleQuery;
import apps.cloudy.day.notiflash.util.AppSorter;

import java.util.ArrayList;
import java.util.List;

/**
 * Loading list of apps from PackageManager with launching intent.
 */
public class LoadAppsTask extends AsyncTask<Void, Void, List<ResolveInfo>> {

    private PackageManager packageManager;
    private ContentResolver contentResolver;
    /**
     * May be null, in which case the loaded list is discarded.
     */
    private AppsListener listener;
    private Context context;

    public LoadAppsTask(Context context, AppsListener listener) {
        this.context = context;
        // Taken from the context up front, so the background work uses only these two handles.
        packageManager = context.getPackageManager();
        contentResolver = context.getContentResolver();
        this.listener = listener;
    }

    @Override
    protected List<ResolveInfo> doInBackground(Void... params) {
        return loadLaunchableApps(params);
    }

    @Override
    protected void onPostExecute(List<ResolveInfo> resolveInfos) {
        notifyResult(resolveInfos);
    }

    protected List<ResolveInfo> loadLaunchableApps(Void... params) {
        // Get a list of all launchable apps
        Intent main = new Intent();
        main.setAction(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Flag 0 adds no extra filtering, so an app with two launcher activities appears twice.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(main, 0);
        // Get apps that have already been set
        RuleCursor cursor = new RuleQuery().query(contentResolver, null);
        // The row count is used only as a capacity hint.
        List<String> excluded = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            excluded.add(cursor.getPackageName());
        }
        cursor.close();
        // Build the list of apps that have not been set yet
        List<ResolveInfo> list = new ArrayList<>();
        for (ResolveInfo info : apps) {
            // Filtering is by package, so every launcher activity of a package that has a rule is
            // left out. Each check is a linear scan over the rule names.
            if (!excluded.contains(info.activityInfo.packageName)) {
                list.add(info);
            }
        }
        // Alphabetically sorting before loading the list
        AppSorter.sortByLabel(packageManager, list);
        return list;
    }

    protected void notifyResult(List<ResolveInfo> apps) {
        if (listener != null) {
            listener.onAppsLoaded(apps);
        }
    }

    public interface AppsListener {
        void onAppsLoaded(List<ResolveInfo> appsList);
    }
}
