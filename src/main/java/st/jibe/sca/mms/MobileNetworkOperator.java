/*
 * Maps a SIM's IMSI or operator code to an enum constant by matching each constant's network
 * codes. It also turns a constant's lowercased name into a string resource name and looks that key
 * up in the app. Every lookup scans values() in declaration order, returns the first match and
 * falls back to UNKNOWN.
 */
package st.jibe.sca.mms;

import android.content.Context;

import com.brasavik.rcs.util.PhoneUtils;

import java.util.Locale;

/**
 * The mobile network operators the app knows by their network codes (MCC and MNC, the first five
 * or six digits of an IMSI or the SIM operator code).
 */
public enum MobileNetworkOperator {
    /**
     * Has no codes, so the lookups never match it; they return it only as the fallback.
     */
    UNKNOWN(),
    VERIZON("310004", "310005", "310006", "310010", "310012", "310013", "311110", "311270", "311271", "311272",
            "311273", "311274", "311275", "311276", "311277", "311278", "311279", "311280", "311281", "311282",
            "311283", "311284", "311285", "311286", "311287", "311288", "311289", "311390", "311480", "311481",
            "311482", "311483", "311484", "311485", "311486", "311487", "311488", "311489"),
    VODAFONE_NL("20404");

    /**
     * Five- or six-digit codes; declaration order decides which constant wins if codes of two
     * constants ever overlap.
     */
    private final String[] networkCodes;

    MobileNetworkOperator(String... networkCodes) {
        this.networkCodes = networkCodes;
    }

    /** The operator of a SIM by its IMSI; UNKNOWN when none matches. */
    public static MobileNetworkOperator fromImsi(String imsi) {
        if (imsi != null) {
            for (MobileNetworkOperator operator : values()) {
                for (String code : operator.networkCodes) {
                    // A prefix match, because an IMSI goes on past the network code; "20404"
                    // matches any IMSI that begins with those five digits.
                    if (imsi.startsWith(code)) {
                        return operator;
                    }
                }
            }
        }
        return UNKNOWN;
    }

    /** The operator of a SIM operator code (MCC and MNC); UNKNOWN when none matches. */
    public static MobileNetworkOperator fromSimOperator(String simOperator) {
        if (simOperator != null) {
            for (MobileNetworkOperator operator : values()) {
                for (String code : operator.networkCodes) {
                    // An exact match, unlike fromImsi, since the operator string is the whole code
                    // and nothing more.
                    if (simOperator.equals(code)) {
                        return operator;
                    }
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * The operator's Flurry key: the string resource flurry_key_&lt;operator&gt;, null when the app
     * has none.
     */
    public String getFlurryKey(Context context) {
        // Locale.US keeps the lowercasing the same in every locale; in Turkish, for example, "I"
        // would otherwise lower to a dotless i and name a resource that does not exist.
        return getKey(context, "flurry_key_" + name().toLowerCase(Locale.US));
    }

    /** The Crittercism key of the SIM's operator, or null. */
    public static String getCrittercismKey(Context context) {
        // Uses the SIM's operator rather than this constant, which is why it is static; an
        // unmatched SIM looks up the resource ending in "_unknown".
        return getKey(context, "crittercism_key_" + fromSimOperator(PhoneUtils.getSimOperator(context)).name().toLowerCase(Locale.US));
    }

    /** The analytics tracking id of the SIM's operator, or null. */
    public static String getAnalyticsTrackingId(Context context) {
        return getKey(context, "analytics_tracking_id_" + fromSimOperator(PhoneUtils.getSimOperator(context)).name().toLowerCase(Locale.US));
    }

    private static String getKey(Context context, String name) {
        // getIdentifier returns 0 when the app's package has no string resource of that name, and
        // that becomes null here.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /** The operator stored under its name; UNKNOWN for a name that is not one. */
    public static MobileNetworkOperator fromName(String name) {
        for (MobileNetworkOperator operator : values()) {
            // A null name matches no constant and gives UNKNOWN.
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
