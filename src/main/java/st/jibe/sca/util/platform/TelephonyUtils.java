package st.jibe.sca.util.platform;

import android.content.pm.PackageManager;

import st.jibe.sca.app.JibeApplication;

/**
 * What the device offers for calls.
 */
public final class TelephonyUtils {

    private TelephonyUtils() {
    }

    /**
     * @return true if the device can take part in a voice or video call over IP, which needs a
     * microphone
     */
    public static boolean isCallingSupported() {
        return JibeApplication.getInstance().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
