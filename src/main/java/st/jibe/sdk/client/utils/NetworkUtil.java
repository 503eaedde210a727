/*
 * Classifies the device's current connection by querying the connectivity service afresh on every
 * call, so two calls can disagree if the network changes between them. Mobile subtypes are grouped
 * into 2.5G, 3G, 3.5G and 4G. getNetworkFlag reduces the connection to one bit, checking Wi-Fi,
 * LTE, other fast mobile and any connection in that order. isServiceAvailable and its variants
 * test that bit against the networks mask of a service.
 */
package st.jibe.sdk.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.brivavex.rcs.core.ims.ServicesConfiguration;

/**
 * Answers what kind of network the device is on, from the active network of the connectivity
 * service.
 */
public final class NetworkUtil {

    /**
     * The network bits of a {@link ServicesConfiguration.NetworkDependentService} mask: Wi-Fi, LTE,
     * HSPA and 3G, other mobile networks. 15 allows every network.
     */
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_LTE = 2;
    private static final int NETWORK_3G = 4;
    /**
     * Also stands for any connection not matched by the three bits above, such as WiMAX or a 2.5G
     * mobile network.
     */
    private static final int NETWORK_OTHER = 8;

    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives null when the service or an active network is missing; callers treat null as not
        // connected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private static boolean isConnected(Context context, int type) {
        NetworkInfo info = getActiveNetwork(context);
        // The network must be both connected and of this type, so a Wi-Fi network still connecting
        // gives false.
        return info != null && info.isConnected() && info.getType() == type;
    }

    /**
     * @return the subtype of the connected mobile network, or -1 if the device is not on one
     */
    private static int getMobileSubtype(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return -1;
        }
        // Off mobile, -1 matches none of the TelephonyManager cases below, so every generation
        // check then returns false.
        return info.getSubtype();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean hasDataConnection(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isWimaxConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIMAX);
    }

    /**
     * @return the link speed of the Wi-Fi connection in Mbps, or null if it is not known
     */
    public static String getWifiLinkSpeed(Context context) {
        // The application context is used to reach the Wi-Fi service. No check is made that Wi-Fi
        // is the active network, so the value describes the Wi-Fi radio alone.
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        // A negative link speed is the platform's "unknown" value; a known one such as 72 is
        // returned as "72".
        if (info == null || info.getLinkSpeed() < 0) {
            return null;
        }
        return String.valueOf(info.getLinkSpeed());
    }

    public static boolean isLteConnected(Context context) {
        return getMobileSubtype(context) == TelephonyManager.NETWORK_TYPE_LTE;
    }

    public static boolean is4GConnected(Context context) {
        // Groups LTE, HSPA+, eHRPD and NR as 4G.
        switch (getMobileSubtype(context)) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            default:
                return false;
        }
    }

    public static boolean is3_5GConnected(Context context) {
        switch (getMobileSubtype(context)) {
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            default:
                return false;
        }
    }

    public static boolean is3GConnected(Context context) {
        switch (getMobileSubtype(context)) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    public static boolean is2_5GConnected(Context context) {
        switch (getMobileSubtype(context)) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return true on a mobile network of 3G or faster
     */
    public static boolean isHighSpeedMobileConnected(Context context) {
        // 2.5G networks and unrecognised subtypes count as slow.
        return is4GConnected(context) || is3_5GConnected(context) || is3GConnected(context);
    }

    /**
     * @return true on Wi-Fi or a mobile network of 3G or faster
     */
    public static boolean isNetworkFast(Context context) {
        return isWifiConnected(context) || isHighSpeedMobileConnected(context);
    }

    /**
     * @return the bit of the current network, or 0 when there is no connection
     */
    private static int getNetworkFlag(Context context) {
        // The order decides the bit. NR, HSPA+ and eHRPD are not LTE, so they fall through to
        // NETWORK_3G (4). WiMAX and 2.5G connections reach the last line and get NETWORK_OTHER
        // (8).
        if (isWifiConnected(context)) {
            return NETWORK_WIFI;
        }
        if (isLteConnected(context)) {
            return NETWORK_LTE;
        }
        if (isHighSpeedMobileConnected(context)) {
            return NETWORK_3G;
        }
        // With no connection the flag is 0, and no service mask can match it.
        return isNetworkAvailable(context) ? NETWORK_OTHER : 0;
    }

    /**
     * @return true if the service is authorised on the network the device is on
     */
    public static boolean isServiceAvailable(Context context, ServicesConfiguration.NetworkDependentService service) {
        // For example, a mask of 3 (Wi-Fi and LTE) on a UMTS network gives 3 & 4 = 0, so the
        // service is unavailable.
        return (service.getNetworks() & getNetworkFlag(context)) != 0;
    }

    public static boolean isVoiceNetworkAvailable(Context context, ServicesConfiguration.NetworkDependentService service) {
        // Voice has no condition beyond the service mask.
        return isServiceAvailable(context, service);
    }

    /**
     * Video also needs a fast network.
     */
    public static boolean isVideoNetworkAvailable(Context context, ServicesConfiguration.NetworkDependentService service) {
        // For example, a mask of 15 on EDGE passes the mask test through bit 8, but EDGE is not
        // fast, so video is unavailable.
        return isServiceAvailable(context, service) && isNetworkFast(context);
    }
}
