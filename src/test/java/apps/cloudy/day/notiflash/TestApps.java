/*
 * Static helpers that stage what the tests need: launchable packages in Robolectric's package
 * manager, rules stored through the app's own content resolver, a flash service binding, inline
 * AsyncTasks, and main-looper draining. Tests call them in setUp or before building an activity,
 * because the activity reads packages and rules while it starts.
 */
package apps.cloudy.day.notiflash;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import apps.cloudy.day.notiflash.provider.rule.RuleRecord;

/**
 * Test helpers: installed apps with a launcher activity, stored rules, and tasks run at once.
 */
class TestApps {

    /**
     * Registers the package with a ".Main" activity carrying a MAIN/LAUNCHER filter, so the
     * package has a launch intent. The label goes in nonLocalizedLabel, so it reads back as given
     * without resources.
     */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * Stores through the real RuleRecord and provider path. The change notification is delivered
     * only once the main looper is idled.
     */
    static void rule(String packageName, int on, int off, int reps) {
        new RuleRecord().setPackageName(packageName).setFlashOn(on).setFlashOff(off)
                .setFlashReps(reps).save(RuntimeEnvironment.getApplication().getContentResolver());
    }

    /** AsyncTasks run on the calling thread; idle() then delivers their results. */
    static void runTasksAtOnce() {
        // Replaces the AsyncTask executor, so background work runs at once on the caller's thread.
        // It must be set before the activity starts its first task.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** Binding to FlashNotificationService hands out this service's binder, as Android does. */
    static FlashNotificationService bindableFlashService() {
        // setupService creates the service. Its binder is registered for the service's component
        // name, so bindService connects to this instance.
        FlashNotificationService service = Robolectric.setupService(FlashNotificationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FlashNotificationService.class),
                service.onBind(null));
        return service;
    }

    static void idle() {
        // Runs only the tasks due now on the paused main looper. Delayed tasks need idleFor, as
        // the playback test uses.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
