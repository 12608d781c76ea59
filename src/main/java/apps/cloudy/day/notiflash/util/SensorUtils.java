/*
 * Reports whether proximity or light sensors exist, and watches one of them until the caller asks
 * to stop. Each watch registers a new listener that turns raw readings into a covered flag and
 * passes it to StopCheck. The listener is removed only when StopCheck returns true, so a caller
 * that never returns true keeps the listener registered.
 */
package apps.cloudy.day.notiflash.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import util.log.Logger;

import java.util.List;

/**
 * Sensor util for flashing when device is in pocket.
 * <p/>
 * Registers for events from a sensor, {@link Sensor#TYPE_PROXIMITY} or {@link Sensor#TYPE_LIGHT},
 * and passes each reading to the caller's {@link StopCheck}. When
 * {@link StopCheck#accept(boolean)} returns true, we unregister from the sensor.
 */
public class SensorUtils {

    /**
     * True when at least one proximity sensor is listed; a null list counts as none.
     */
    public static boolean hasProximitySensor(Context context) {
        SensorManager sensorManager = getSensorManager(context);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
        return list != null && list.size() > 0;
    }

    /**
     * Same check as hasProximitySensor, for light sensors.
     */
    public static boolean hasLightSensor(Context context) {
        SensorManager sensorManager = getSensorManager(context);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_LIGHT);
        return list != null && list.size() > 0;
    }

    /**
     * When no proximity sensor is listed, StopCheck receives false before registration is
     * attempted. Each later reading is compared with the sensor's maximum range.
     */
    public static void watchProximity(Context context, final StopCheck stopCheck) {
        if (!hasProximitySensor(context)) {
            stopCheck.accept(false);
        }
        final SensorManager manager = getSensorManager(context);
        final Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        register(manager, sensor, new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    // For example, with a maximum range of 5.0, a reading of 0.0 gives covered
                    // true and 5.0 gives false; any value in between also counts as covered.
                    float max = sensor.getMaximumRange();
                    float value = event.values[0];
                    Logger.debug("Proximity, " + value + " : " + max);
                    // A value other than the max range means something is near.
                    if (stopCheck.accept(value != max)) {
                        // Unregistering this listener removes it from every sensor it was
                        // registered with.
                        unregister(manager, this);
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // nop
            }
        });
    }

    /**
     * Mirrors watchProximity for the light sensor, where a dark reading counts as covered.
     */
    public static void watchLight(Context context, final StopCheck stopCheck) {
        if (!hasLightSensor(context)) {
            stopCheck.accept(false);
        }
        final SensorManager manager = getSensorManager(context);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_LIGHT);
        register(manager, sensor, new SensorEventListener() {
            // Each watchLight call creates its own listener, so every watch skips its own first
            // reading.
            private boolean first = true;

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                    float lux = event.values[0];
                    Logger.debug("Ambient light, " + lux);
                    // Ignore the first sensor reading
                    if (first) {
                        // The first event never reaches StopCheck, so the earliest possible stop
                        // is on the second reading.
                        first = false;
                    } else {
                        // A value of zero means there is no light around us.
                        if (stopCheck.accept(lux == 0)) {
                            unregister(manager, this);
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // nop
            }
        });

    }

    private static void register(SensorManager manager, Sensor sensor,
                                 SensorEventListener listener) {
        // Both watches register through here at the same SENSOR_DELAY_NORMAL rate.
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private static void unregister(SensorManager manager, SensorEventListener listener) {
        manager.unregisterListener(listener);
    }

    private static SensorManager getSensorManager(Context context) {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Shared by both watches: covered is true for near or dark readings, and false is also passed
     * when the sensor type is missing.
     */
    public interface StopCheck {
        /**
         * Caller must perform the check it needs, and return true only when it wants to be
         * unregistered from the sensor.
         */
        boolean accept(boolean covered);
    }

}
