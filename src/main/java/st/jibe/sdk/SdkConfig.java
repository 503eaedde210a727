/*
 * Holds app-wide SDK settings in static fields, read from string and string-array resources when
 * init runs. Until then, the getters return the field defaults: 0, false, null, or an empty set.
 */
package st.jibe.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import st.jibe.sca.R;
import st.jibe.sdk.rcs.provisioning.RcsConfigEncryptionVersion;

public final class SdkConfig {
    private static float lowBatteryPercentage;
    private static boolean otpSmsViaText = false;
    private static boolean rcsCompliantAcs = false;
    private static String clientVersion;
    private static Pattern otpSmsPattern = null;
    private static EnumSet<RcsConfigEncryptionVersion> allowedEncryptionVersions = EnumSet.noneOf(RcsConfigEncryptionVersion.class);

    public static void init(Context context) {
        // Float.parseFloat throws NumberFormatException if the resource text is not a number.
        SdkConfig.lowBatteryPercentage = Float.parseFloat(context.getString(R.string.st_device_low_battery_percentage));
        SdkConfig.otpSmsViaText = getBooleanResource(R.string.st_sdk_identify_otp_sms_via_text, context);
        SdkConfig.rcsCompliantAcs = getBooleanResource(R.string.st_sdk_use_rcs_compliant_acs_url, context);
        SdkConfig.clientVersion = context.getString(R.string.st_client_version);

        String otpSmsBodyPattern = context.getString(R.string.st_otp_sms_text_pattern);
        // An empty pattern resource leaves otpSmsPattern null, so callers of getOtpSmsPattern must
        // handle null.
        if (!TextUtils.isEmpty(otpSmsBodyPattern)) {
            otpSmsPattern = Pattern.compile(otpSmsBodyPattern);
        }

        loadEncryptionVersions(context);
    }

    private static void loadEncryptionVersions(Context context) {
        Resources resources = context.getResources();
        String[] resourceVersions = resources.getStringArray(R.array.st_allowed_rcs_config_encryption_versions);
        for (String version : resourceVersions) {
            // Upper-cased with Locale.US so lower-case entries match the enum constant names;
            // valueOf throws IllegalArgumentException for an entry that names no constant.
            RcsConfigEncryptionVersion encryptionVersion = RcsConfigEncryptionVersion.valueOf(version.toUpperCase(Locale.US));
            // Entries accumulate, so a second init adds to the set without clearing it; a repeated
            // entry is stored once.
            allowedEncryptionVersions.add(encryptionVersion);
        }
    }

    public static float getLowBatteryPercentage() {
        return lowBatteryPercentage;
    }

    public static boolean getOtpSmsViaText() {
        return otpSmsViaText;
    }

    public static boolean getRcsCompliantAcs() {
        return rcsCompliantAcs;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    private static boolean getBooleanResource(int resId, Context context) {
        String state = context.getString(resId);
        // Any text other than "true" in any letter case, e.g. "yes" or "1", reads as false.
        return state.compareToIgnoreCase("true") == 0;
    }

    public static Pattern getOtpSmsPattern() {
        return otpSmsPattern;
    }

    public static Set<RcsConfigEncryptionVersion> getAllowedEncryptionVersions() {
        // Returns the live set, so changes made by callers affect later readers.
        return allowedEncryptionVersions;
    }
}
