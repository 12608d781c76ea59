/*
 * Hosts the rules screen: its menu opens a package picker, runs rule and settings backups through
 * BackupHelper, and opens SettingsActivity. Choosing a package shows
 * NotificationOptionsDialogFragment, and the on, off and repetition values chosen there are saved
 * as a RuleRecord. Between onStart and onStop the activity is bound to FlashNotificationService
 * and registered as its FlashListener, so a saved rule can be previewed and each cycle shows in
 * the action bar subtitle. Permission answers are split by request code: the camera answer ends
 * here, and every other code goes to BackupHelper.
 */
package apps.cloudy.day.notiflash;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import apps.cloudy.day.notiflash.model.AppItem;
import apps.cloudy.day.notiflash.provider.rule.RuleRecord;
import apps.cloudy.day.notiflash.util.BackupHelper;

/**
 * The rules list. Its menu adds rules, backs up and restores, and opens the settings; while
 * started it is bound to FlashNotificationService, which plays each saved rule at once.
 */
public class MainActivity extends BaseActivity implements OnPackageSelectedListener,
        OnPackageRulesSelectedListener, FlashNotificationService.FlashListener {

    /**
     * Request code for the camera request in onCreate. onRequestPermissionsResult keys on it to
     * keep camera answers away from BackupHelper, so it must differ from the codes BackupHelper
     * uses.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 2001;

    private BackupHelper backupHelper;
    /**
     * Set only while bound and connected. It is null before onServiceConnected, after
     * onServiceDisconnected and after onStop, and onPackageRulesSelected checks it before
     * previewing.
     */
    private FlashNotificationService flashService;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works because the service hands back its LocalBinder. Registering as
            // listener routes cycle, finish and error callbacks to this activity.
            flashService = ((FlashNotificationService.LocalBinder) binder).getService();
            flashService.addListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            flashService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        backupHelper = new BackupHelper(this);

        // Asks at launch because flashing needs the camera; the answer comes back to
        // onRequestPermissionsResult with code 2001.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, FlashNotificationService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the listener before unbinding so the service stops calling into a stopped
        // activity. Clearing the field also stops previews until the next connection.
        if (flashService != null) {
            flashService.removeListener(this);
            flashService = null;
        }
        unbindService(connection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backupHelper.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every known item returns true to mark the click handled; other ids go to the base class.
        switch (item.getItemId()) {
            case R.id.action_add:
                InactivePackagesDialogFragment.newInstance()
                        .show(getSupportFragmentManager(), "inactive_packages");
                return true;
            case R.id.action_backup_rules:
                backupHelper.backupRules();
                return true;
            case R.id.action_restore_rules:
                backupHelper.restoreRules();
                return true;
            case R.id.action_backup_settings:
                backupHelper.backupPrefs();
                return true;
            case R.id.action_restore_settings:
                backupHelper.restorePrefs();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera answer needs nothing more; the others are BackupHelper's storage requests.
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            backupHelper.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResolveInfoSelected(ResolveInfo resolveInfo) {
        NotificationOptionsDialogFragment.newInstance(resolveInfo)
                .show(getSupportFragmentManager(), "notification_options");
    }

    @Override
    public void onPackageSelected(AppItem item) {
        // A picked AppItem takes the same path as a picked ResolveInfo.
        onResolveInfoSelected(item.resolveInfo);
    }

    @Override
    public void onPackageRulesSelected(String packageName, int onDuration, int offDuration,
                                       int repetitions) {
        // The provider inserts with CONFLICT_REPLACE on the unique package_name column, so
        // choosing a package again replaces its old rule instead of adding a row.
        new RuleRecord().setPackageName(packageName).setFlashOn(onDuration)
                .setFlashOff(offDuration).setFlashReps(repetitions).save(getContentResolver());
        // Plays the saved rule at once, so the user sees it.
        if (flashService != null) {
            flashService.setFlashParams(onDuration, offDuration, repetitions);
        }
    }

    @Override
    public void onCycle(int currentCycle, int totalCycles) {
        // Shows progress such as 2/4 during the second of four repetitions.
        getSupportActionBar().setSubtitle(currentCycle + "/" + totalCycles);
    }

    @Override
    public void onFinished() {
        getSupportActionBar().setSubtitle(null);
    }

    @Override
    public void onError(String message, Exception e) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
