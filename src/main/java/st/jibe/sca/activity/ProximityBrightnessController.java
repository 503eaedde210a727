package st.jibe.sca.activity;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * A class the controls display brightness based on whether the phone is held close to the user or
 * not. Brightness listeners are notified of such changes. The device may have no proximity
 * sensor, so its absence is handled.
 */
public class ProximityBrightnessController {

    private static final String TAG = ProximityBrightnessController.class.getCanonicalName();

    /**
     * Brightness event listener
     */
    public interface BrightnessListener {

        /**
         * Notifies the listener of a change in the brightness state
         * @param brightness New brightness state
         */
        void onBrightnessChanged(int brightness);
    }

    private Window window;
    private SensorManager sensorManager;

    /** The sensor event listener of proximity sensor */
    private SensorEventListener proximityListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // The distance value in centimeters
            float distance = event.values[0];
            // Closer than the threshold dims the screen; at or beyond it brightness is restored.
            if (distance < threshold) {
                dimScreen();
            } else {
                restoreBrightness();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Ignore. We rely on the current system brightness.
        }
    };

    /**
     * Set in start from the sensor range and only meaningful once start has registered the
     * listener.
     */
    private float threshold;

    /** Current brightness: 0 when dimmed, 1 when bright */
    private int brightnessState = 1;

    /** Optional brightness listener */
    private BrightnessListener listener;

    /**
     * Creates a proximity screen brightness handler
     * @param activity The parent activity to get window and system services from
     */
    public ProximityBrightnessController(Activity activity, BrightnessListener listener) {
        window = activity.getWindow();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    /**
     * Starts proximity event processing. You must call {@link ProximityBrightnessController#stop()}
     * when the parent activity is inactive.
     */
    public final void start() {
        // With no proximity sensor nothing registers and brightness is never changed.
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity == null) {
            // No proximity sensor is available
        } else {
            /*
             * Check out if the proximity sensor is a boolean (max range == resolution). If it is,
             * then the threshold value is the maximum range of the sensor, if not, than the value
             * must be represented as half of the maximum range.
             */
            float maxRange = proximity.getMaximumRange();
            // For a two-state sensor, e.g. range 5 and resolution 5, the threshold is 5 so "near"
            // reads below it; a range of 10 with resolution 1 gives 5.
            if (maxRange <= proximity.getResolution()) {
                threshold = maxRange;
            } else {
                threshold = maxRange / 2f;
            }
            sensorManager.registerListener(proximityListener, proximity, 
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Stops proximity event processing. You must call this method when the parent activity is
     * inactive.
     */
    public final void stop() {
        sensorManager.unregisterListener(proximityListener);
        // Restores brightness so a screen dimmed at stop time does not stay dim.
        restoreBrightness();
    }

    /**
     * Dims and darkens the screen to the lowest possible brightness
     */
    private void dimScreen() {
        // The state check stops repeated near readings from rewriting window attributes and
        // renotifying the listener.
        if (brightnessState != 0) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Keeps the display on while dimmed so a held phone does not time out.
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            // NOTE! A 0 value means the screen will get to completely off, so a small value
            // is used instead.
            params.screenBrightness = 0.01f; // Lowest possible
            window.setAttributes(params);
            brightnessState = 0;
            notifyListener(brightnessState);
        }
    }

    /**
     * Restores the user brightness settings
     */
    private void restoreBrightness() {
        if (brightnessState != 1) {
            WindowManager.LayoutParams params = window.getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the user setting; the
            // keep-screen-on flag set while dimming is left in place.
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(params);
            brightnessState = 1;
            notifyListener(brightnessState);
        }
    }

    /**
     * Notifies the listener if available
     * @param brightness New brightness value
     */
    private void notifyListener(int brightness) {
        if (listener != null) {
            listener.onBrightnessChanged(brightness);
        }
    }
}
