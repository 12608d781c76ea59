/*
 * Robolectric tests of the flashing path. A posted notification for a package with a rule starts
 * FlashNotificationService with that rule's extras. The service blinks the camera flash on the
 * main looper's clock, restarts on new parameters, survives a camera it cannot open, stops itself
 * with a notice when camera permission is missing, and is stopped when the screen turns on.
 * Services are driven through ServiceController and time is advanced with idleFor, so each assert
 * falls at an exact millisecond.
 */
package apps.cloudy.day.notiflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void post(String packageName) {
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        // Only the package name matters to NotificationListener, so both package arguments get it
        // and the rest are fixed values.
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null,
                0, 0, new Notification(), Process.myUserHandle(), null, 0));
    }

    private ServiceController<FlashNotificationService> startService(int on, int off, int reps) {
        // Extras use the keys flashOn, flashOff and flashReps, the same ones checked on the intent
        // that NotificationListener starts.
        Intent intent = new Intent(app, FlashNotificationService.class)
                .putExtra("flashOn", on).putExtra("flashOff", off).putExtra("flashReps", reps);
        ServiceController<FlashNotificationService> controller =
                Robolectric.buildService(FlashNotificationService.class, intent).create();
        // create followed by startCommand(flags 0, startId 1) runs the service as the system would
        // for a single start.
        controller.startCommand(0, 1);
        return controller;
    }

    private static void advance(int ms) {
        // Advances the paused main looper's clock, running every message due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void notificationFromAppWithRuleStartsFlashingWithItsRule() {
        TestApps.rule("com.example.chat", 300, 700, 4);

        post("com.example.chat");

        // Started services are only recorded, not run, so the extras are read from the recorded
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashNotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals(300, started.getIntExtra("flashOn", 0));
        assertEquals(700, started.getIntExtra("flashOff", 0));
        assertEquals(4, started.getIntExtra("flashReps", 0));
    }

    @Test
    public void notificationFromAppWithoutRuleStartsNothing() {
        TestApps.rule("com.example.chat", 300, 700, 4);

        post("com.example.other");

        // A rule for another package does not match, so no service start is recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceBlinksTheRuleThenReleasesTheCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FlashNotificationService service = startService(300, 700, 2).get();
        // Reads the private camera field to check flash modes and release.
        Camera camera = ReflectionHelpers.getField(service, "camera");

        // Trace for 300 on, 700 off, 2 reps: on at 0 ms, off at 300, on again at 1000, off at 1300
        // with the camera released, so the last off phase is not waited out.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        advance(299);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        advance(1);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        advance(699);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        advance(1);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        // During the second on phase the camera is still held.
        assertFalse(shadowOf(camera).isReleased());
        advance(300);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void newParamsWhileBlinkingRestartTheCycleAlone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FlashNotificationService service = startService(300, 700, 2).get();
        final List<String> seen = new ArrayList<>();
        service.addListener(new FlashNotificationService.FlashListener() {
            @Override
            public void onCycle(int currentCycle, int totalCycles) {
                seen.add(currentCycle + "/" + totalCycles);
            }

            @Override
            public void onFinished() {
                seen.add("finished");
            }

            @Override
            public void onError(String message, Exception e) {
                seen.add(message);
            }
        });

        // Cuts in 100 ms into the first on phase with the same parameters.
        advance(100);
        service.setFlashParams(300, 700, 2);
        advance(2000);

        // Each callback appears once, so the interrupted run sends nothing more after the restart;
        // 2000 ms covers the restarted 1300 ms run.
        assertEquals(Arrays.asList("1/2", "2/2", "finished"), seen);
    }

    /** Camera.open as it fails while another app holds the camera. */
    @Implements(Camera.class)
    public static class ShadowHeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowHeldCamera.class)
    public void cameraHeldByAnotherAppGivesNoFlashAndNoCrash() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FlashNotificationService service = startService(300, 700, 2).get();
        // The failed open does not surface as an exception in the test, and camera stays null
        // through the whole run.
        advance(2000);

        assertNull(ReflectionHelpers.getField(service, "camera"));
    }

    @Test
    public void withoutCameraPermissionItPostsTheNoticeThatOpensMainActivityAndStops() {
        ServiceController<FlashNotificationService> controller = startService(300, 700, 2);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notice id 1001 is the one the service posts when camera permission is missing; its
        // content intent targets MainActivity.
        Notification notice = shadowOf(manager).getNotification(1001);
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The service stops itself without ever opening the camera.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(ReflectionHelpers.getField(controller.get(), "camera"));

        // MainActivity, opened from the notice, asks for the camera; the answer shows no storage toast.
        TestApps.bindableFlashService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The request code is MainActivity's camera code, which onRequestPermissionsResult does
        // not forward.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void screenTurningOnStopsTheService() {
        startService(300, 700, 2);

        // A broadcast only reaches registered receivers, so this also shows that starting the
        // service left a screen-on receiver in place.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();

        // A stopService call for the flash service is recorded as a stopped-service intent.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(FlashNotificationService.class.getName(), stopped.getComponent().getClassName());
    }
}
