/*
 * Exposes the telephony provider's MMS URI and reports MMS support by reading MmsConfig's enabled
 * flag.
 */
package st.jibe.sca.mms.provider;

import android.net.Uri;

import st.jibe.sca.mms.MmsConfig;

/**
 * The MMS URI of the telephony provider, and whether this device and its carrier can send MMS.
 */
public final class MmsSupport {

    public static final Uri CONTENT_URI = Uri.parse("content://mms");

    private MmsSupport() {
    }

    public static boolean isSupported() {
        return MmsConfig.isMmsEnabled();
    }
}
