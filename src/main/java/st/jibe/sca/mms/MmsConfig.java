/*
 * Keeps the carrier's MMS settings in static fields that start at the defaults below. init
 * overwrites them from the carrier configuration bundle, and the getters only read them. A getter
 * called before init returns the defaults, so init should run once at start-up. The three encoding
 * getters all return the same flag.
 */
package st.jibe.sca.mms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;

/**
 * The SMS/MMS settings of the device and its carrier, read once at start from the carrier's MMS
 * configuration: whether MMS works and its size and recipient limits. SMS text is sent as typed
 * unless the 7-bit encoding is turned on.
 */
public final class MmsConfig {

    /**
     * 300 * 1024 = 307200 bytes. This is used when the carrier gives no size.
     */
    private static final int DEFAULT_MAX_MESSAGE_SIZE = 300 * 1024;
    private static final int DEFAULT_MAX_RECIPIENTS = 20;

    private static boolean mmsEnabled = true;
    private static int maxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;
    private static int maxRecipients = DEFAULT_MAX_RECIPIENTS;
    private static boolean smsEncoding;

    private MmsConfig() {
    }

    public static void init(Context context) {
        // Read first and applied last, so a device without telephony ends with MMS off whatever
        // the carrier bundle says.
        boolean messaging = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        Bundle values = null;
        try {
            // A thrown RuntimeException and a null bundle both leave all three values at their
            // defaults.
            values = SmsManager.getDefault().getCarrierConfigValues();
        } catch (RuntimeException e) {
            // no carrier configuration: the defaults stand
        }
        if (values != null) {
            // Each key missing from the bundle falls back on its own, so a bundle may set only
            // some of the limits.
            mmsEnabled = values.getBoolean(SmsManager.MMS_CONFIG_MMS_ENABLED, true);
            maxMessageSize = values.getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, DEFAULT_MAX_MESSAGE_SIZE);
            maxRecipients = values.getInt(SmsManager.MMS_CONFIG_RECIPIENT_LIMIT, DEFAULT_MAX_RECIPIENTS);
        }
        // AND, not assignment: for example, a carrier value of true on a device without telephony
        // gives false.
        mmsEnabled &= messaging;
    }

    public static boolean isMmsEnabled() {
        return mmsEnabled;
    }

    public static int getMaxMessageSize() {
        return maxMessageSize;
    }

    public static int getMaxRecipients() {
        return maxRecipients;
    }

    public static boolean isSmsEncodingEnabled() {
        return smsEncoding;
    }

    public static boolean isMessageEncodingEnabled() {
        return smsEncoding;
    }

    public static boolean isEncodingCheckEnabled() {
        return smsEncoding;
    }
}
