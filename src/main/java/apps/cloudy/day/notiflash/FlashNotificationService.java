/*
 * Blinks the camera flash a set number of times, with set on and off durations. start() stops any
 * running instance and starts a fresh one with three extras. onStartCommand checks the camera
 * permission and the extras, then calls startCycle, which clears pending steps, opens the camera
 * and calls flashOn. flashOn lights the flash and posts flashOff after flashOnMs. flashOff turns
 * the flash off, then either posts flashOn after flashOffMs or releases the camera and stops the
 * service. Bound clients reach the instance through LocalBinder, register FlashListeners for
 * cycle, finish and error events, and can restart the cycle with setFlashParams.
 */
package apps.cloudy.day.notiflash;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import util.log.Logger;

public class FlashNotificationService extends Service {

    /**
     * The fields hold these values until onStartCommand or setFlashParams replaces them.
     */
    private static int DEFAULT_ON_MS = 500;
    private static int DEFAULT_OFF_MS = 1000;
    private static int DEFAULT_REPETITIONS = 10;

    private ScreenStateReceiver screenReceiver;
    private List<FlashListener> listeners = new ArrayList<>();
    /**
     * Every flash step is posted here, so removing its callbacks cancels a cycle in progress.
     */
    private Handler handler = new Handler();
    private Camera camera;
    private List<String> supportedFlashModes;
    private LocalBinder binder = new LocalBinder();
    private int flashOnMs = DEFAULT_ON_MS;
    private int flashOffMs = DEFAULT_OFF_MS;
    private int repetitions = DEFAULT_REPETITIONS;
    /**
     * A 1-based count of the current flash, compared with repetitions in flashOff.
     */
    private int currentRepetition;

    public static void start(Context context, int flashOn, int flashOff, int flashReps) {
        // Stop any running instance before restarting with the new settings
        context.stopService(new Intent(context, FlashNotificationService.class));

        // onStartCommand stops the service unless all three extras are present.
        Intent intent = new Intent(context, FlashNotificationService.class);
        intent.putExtra("flashOn", flashOn);
        intent.putExtra("flashOff", flashOff);
        intent.putExtra("flashReps", flashReps);
        context.startService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.debug("onCreate");

        // Register screen state receiver
        screenReceiver = new ScreenStateReceiver();
        screenReceiver.register(this);
    }

    @Override
    public void onDestroy() {
        Logger.debug("onDestroy");

        screenReceiver.unregister(this);
        releaseCamera();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is sticky only once a cycle has started. If the system recreates it with a
        // null intent, the missing-extras branch stops it again.
        int startState = START_NOT_STICKY;
        Logger.debug("onStartCommand");

        if (!hasCameraPermission()) {
            Logger.warn("Camera permission not granted, stopping");
            showPermissionNotification();
            stopSelf();
        } else if (intent == null || !intent.hasExtra("flashOn")
                || !intent.hasExtra("flashOff")
                || !intent.hasExtra("flashReps")) {
            Logger.warn("Missing flash property extras, stopping");
            stopSelf();
        } else {
            flashOnMs = intent.getIntExtra("flashOn", DEFAULT_ON_MS);
            flashOffMs = intent.getIntExtra("flashOff", DEFAULT_OFF_MS);
            repetitions = intent.getIntExtra("flashReps", DEFAULT_REPETITIONS);
            startCycle();
            startState = START_STICKY;
        }

        return startState;
    }

    /**
     * Lets a bound client restart from repetition 1 with new timings without going through
     * onStartCommand.
     */
    public void setFlashParams(int flashOn, int flashOff, int flashReps) {
        flashOnMs = flashOn;
        flashOffMs = flashOff;
        repetitions = flashReps;
        startCycle();
    }

    private void startCycle() {
        // Drops the steps still pending from a running cycle, so the new one runs alone.
        handler.removeCallbacksAndMessages(null);
        // openCamera does nothing when a camera is already held, so a restart reuses it.
        openCamera();
        currentRepetition = 1;
        flashOn();
    }

    private void openCamera() {
        if (hasCameraPermission() && camera == null) {
            try {
                // Throws while another app holds the camera, and gives null without a back camera.
                camera = Camera.open();

                supportedFlashModes = camera.getParameters().getSupportedFlashModes();
            } catch (RuntimeException e) {
                // Callback error listener(s)
                if (listeners.size() == 0) {
                    Logger.warn("Error opening camera", e);
                } else {
                    for (FlashListener listener : listeners) {
                        listener.onError("Error opening camera", e);
                    }
                }

                // With camera null again, the flashOn that follows does nothing and no step is
                // scheduled.
                releaseCamera();
                return;
            }

            try {
                // A failure here is only reported: the camera stays open and the cycle still runs.
                camera.setPreviewTexture(new SurfaceTexture(0));
                Logger.debug("Camera created");
            } catch (IOException e) {
                // Callback error listener(s)
                if (listeners.size() == 0) {
                    Logger.warn("Error setting preview texture", e);
                } else {
                    for (FlashListener listener : listeners) {
                        listener.onError("Error setting preview texture", e);
                    }
                }
            }
        }
    }

    private void releaseCamera() {
        if (hasCameraPermission() && camera != null) {
            camera.release();
            camera = null;

            Logger.debug("Camera released");
        }
    }

    private void flashOn() {
        if (hasCameraPermission() && camera != null) {

            // Callback cycle listener(s)
            for (FlashListener listener : listeners) {
                // Listeners hear the count before each flash, so a default run reports (1, 10)
                // first and (10, 10) last.
                listener.onCycle(currentRepetition, repetitions);
            }

            try {
                Camera.Parameters p = camera.getParameters();
                // Prefer torch mode where supported
                p.setFlashMode(supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                        ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON);
                camera.setParameters(p);
            } catch (RuntimeException e) {
                // Callback error listener(s)
                if (listeners.size() == 0) {
                    Logger.warn("Error setting parameter, flash_on", e);
                } else {
                    for (FlashListener listener : listeners) {
                        listener.onError("Error setting parameter, flash_on", e);
                    }
                }
            }

            try {
                camera.startPreview();

                // Turn off flash after specified time
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flashOff();
                    }
                }, flashOnMs);
            } catch (RuntimeException e) {
                // Callback error listener(s)
                if (listeners.size() == 0) {
                    Logger.warn("Error starting preview", e);
                } else {
                    for (FlashListener listener : listeners) {
                        listener.onError("Error starting preview", e);
                    }
                }

                releaseCamera();
            }
        }
    }

    private void flashOff() {
        if (hasCameraPermission() && camera != null) {
            try {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
            } catch (RuntimeException e) {
                // Callback error listener(s)
                if (listeners.size() == 0) {
                    Logger.warn("Error setting parameter, flash_off", e);
                } else {
                    for (FlashListener listener : listeners) {
                        listener.onError("Error setting parameter, flash_off", e);
                    }
                }
            }

            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                // Callback error listener(s)
                if (listeners.size() == 0) {
                    Logger.warn("Error stopping preview", e);
                } else {
                    for (FlashListener listener : listeners) {
                        listener.onError("Error stopping preview", e);
                    }
                }
            }

            // With repetitions = 3, the counter runs 1→2→3 and the flash fires three times. The
            // defaults give 10 × 500 ms on plus 9 × 1000 ms off, or 14000 ms in all.
            if (currentRepetition < repetitions) {
                // Flash on again after specified time
                currentRepetition++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flashOn();
                    }
                }, flashOffMs);
            } else {
                // Released before stopSelf, so the releaseCamera in onDestroy finds camera null
                // and does nothing.
                releaseCamera();
                stopSelf();

                // Callback finished listener(s)
                for (FlashListener listener : listeners) {
                    listener.onFinished();
                }
            }
        }
    }

    /**
     * Checked before every camera step, because the permission can be revoked while a cycle is
     * running.
     */
    private boolean hasCameraPermission() {
        return ActivityCompat
                .checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void showPermissionNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setOngoing(false)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_MIN)
                .setSmallIcon(R.drawable.ic_stat_flash)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.perm_camera_not_granted))
                .setContentIntent(PendingIntent.getActivity(this, 1,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        // The fixed id makes a repeated failure replace this notification instead of adding
        // another.
        NotificationManagerCompat.from(this).notify(1001, builder.build());
    }

    void addListener(FlashListener listener) {
        Logger.debug("addListener");
        // The contains check keeps each listener in the list once, so it never gets doubled
        // callbacks.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(FlashListener listener) {
        Logger.debug("removeListener");
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    // Local binder
    class LocalBinder extends Binder {
        /**
         * Returns the running instance to in-process clients, which then call addListener or
         * setFlashParams on it directly.
         */
        FlashNotificationService getService() {
            return FlashNotificationService.this;
        }
    }

    /**
     * The service's handler steps fire these callbacks.
     */
    interface FlashListener {
        void onCycle(int currentCycle, int totalCycles);
        void onFinished();
        void onError(String message, Exception e);
    }
}
