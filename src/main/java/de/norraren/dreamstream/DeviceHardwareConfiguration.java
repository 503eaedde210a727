/*
 * Maps the model string reported by the platform to an AudioProfile, and sorts the device into a
 * DevicePerformanceProfile. selectAudioProfile walks the enum constants in declaration order and
 * compares each model prefix with Build.MODEL, ignoring case. getPerformanceProfile checks the ABI
 * list, then the first line of /proc/meminfo, then the number of cpuN directories under
 * /sys/devices/system/cpu/, and also consults selectAudioProfile for single-core devices. The CPU
 * count and the performance profile live in static fields: they are computed on the first request
 * and reused afterwards.
 */
package de.norraren.dreamstream;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public enum DeviceHardwareConfiguration {

    /**
     * Each constant pairs a model prefix with an audio profile, and constants given only a prefix
     * get FULL_HW_EC. The first constant whose prefix starts the model wins. So if one prefix
     * extends another, the longer one must be declared first or it can never be chosen.
     */
    HTC_DESIRE_601("HTC Desire 601", AudioProfile.FULL_HW_EC_LPF),
    HTC_ONE_M8_ACE_PROTOTYPE("0PAJ5", AudioProfile.FULL_HW_EC),
    HTC_ONE_M8_HARMAN_KARDON("831C", AudioProfile.FULL_HW_EC),
    HTC_ONE_X("HTC One X", AudioProfile.FULL_HW_EC),
    LG_ESCAPE_ATT("LG-P870", AudioProfile.MIXED_EC),
    LG_THRIVE_METRO("LG-P506"),
    LG_LUCID_2_VZW("VS870", AudioProfile.MIXED_EC),
    LG_SPECTRUM_2_VZW("VS930", AudioProfile.MIXED_EC),
    SAMSUNG_GALAXY_ADMIRE_METRO("SCH-R820"),
    SAMSUNG_GALAXY_ATTAIN_METRO("SCH-R920"),
    SAMSUNG_GALAXY_BLAZE_4G("SGH-T769"),
    SAMSUNG_GALAXY_CORE_PRIME("SM-G360P"),
    SAMSUNG_GALAXY_EXHILARATE("SGH-I577"),

    SAMSUNG_GALAXY_EXHIBIT_NEWCO("SGH-T599N"),
    SAMSUNG_GALAXY_EXHIBIT_TMO("SGH-T759"),
    SAMSUNG_GALAXY_EXPRESS_ATT("SAMSUNG-SGH-I437"),
    SAMSUNG_GALAXY_EXPRESS_INTERN("GT-I8730"),
    SAMSUNG_GALAXY_S2_ATT("SAMSUNG-SGH-I777"),
    SAMSUNG_GALAXY_S2_ATT_SKYROCKET("SAMSUNG-SGH-I727"),
    SAMSUNG_GALAXY_S2_INTERN("GT-I9100"),
    SAMSUNG_GALAXY_S2_INTERN_4G("GT-I9210"),
    SAMSUNG_GALAXY_S2_SPRINT("SPH-D710"),
    SAMSUNG_GALAXY_S2X_TMO("SGH-T989"),
    SAMSUNG_GALAXY_S3_ATT("SAMSUNG-SGH-I747"),
    SAMSUNG_GALAXY_S3_CHINAMOBILE("GT-I9308"),
    SAMSUNG_GALAXY_S3_CRI("SCH-R530"),
    SAMSUNG_GALAXY_S3_CSP("SCH-L710"),
    SAMSUNG_GALAXY_S3_INTERN("GT-I9300"),
    SAMSUNG_GALAXY_S3_INTERN_LTE("GT-I9305"),
    SAMSUNG_GALAXY_S3_KOREA("SHV-E210"),
    SAMSUNG_GALAXY_S3_SPRINT("SPH-L710"),
    SAMSUNG_GALAXY_S3_TMO("SGH-T999"),
    SAMSUNG_GALAXY_S3_VZW("SCH-I535"),
    SAMSUNG_GALAXY_S3_MINI_INTERN("GT-I8190"),
    SAMSUNG_GALAXY_S4_ATT("SAMSUNG-SGH-I337", AudioProfile.FULL_HW_EC_LPF),
    SAMSUNG_GALAXY_S4_CHINAMOBILE("GT-I9508"),
    SAMSUNG_GALAXY_S4_CRI("SCH-R970"),
    SAMSUNG_GALAXY_S4_INTERN("GT-I9500", AudioProfile.FULL_HW_EC_S4),
    SAMSUNG_GALAXY_S4_INTERN_LTE("GT-I9505", AudioProfile.FULL_HW_EC_S4),
    SAMSUNG_GALAXY_S4_KOREA("SHV-E300"),
    SAMSUNG_GALAXY_S4_SPRINT("SPH-L720"),
    SAMSUNG_GALAXY_S4_TMO("SGH-M919"),
    SAMSUNG_GALAXY_S4_VZW("SCH-I545"),
    SAMSUNG_GALAXY_S4_ACTIVE_ATT("SAMSUNG-SGH-I537"),
    SAMSUNG_GALAXY_S4_ACTIVE_INTERN("GT-I9295", AudioProfile.FULL_HW_EC_S4),
    // Samsung Galaxy S4 Mini voice call bug
    SAMSUNG_GALAXY_S4_MINI_INTERN("GT-I9190", AudioProfile.FULL_HW_EC_BROKEN_VOIP_MODE),
    SAMSUNG_GALAXY_S4_MINI_INTERN_DUALSIM("GT-I9192", AudioProfile.FULL_HW_EC_BROKEN_VOIP_MODE),
    SAMSUNG_GALAXY_S4_MINI_INTERN_LTE("GT-I9195", AudioProfile.FULL_HW_EC_BROKEN_VOIP_MODE),
    SAMSUNG_GALAXY_S4_MINI_ATT("SGH-I257", AudioProfile.FULL_HW_EC_BROKEN_VOIP_MODE),
    SAMSUNG_GALAXY_S4_MINI_SPRINT("SPH-L520", AudioProfile.FULL_HW_EC_BROKEN_VOIP_MODE),
    SAMSUNG_GALAXY_S4_MINI_VZW("SCH-I435", AudioProfile.FULL_HW_EC_BROKEN_VOIP_MODE),
    SAMSUNG_GALAXY_FAME("GT-S6810P"),
    SAMSUNG_GALAXY_MEGA_USC("SCH-R960"),
    SAMSUNG_GALAXY_MEGA_ATT("SGH-I527"),
    SAMSUNG_GALAXY_MEGA_SPRINT("SPH-L600"),
    SAMSUNG_GALAXY_NOTE_INTERN("GT-N7000"),
    SAMSUNG_GALAXY_NOTE_INTERN_2("GT-N7003"),
    SAMSUNG_GALAXY_NOTE_US_WIFI("GT-N8013"),
    SAMSUNG_GALAXY_NOTE_2_ATT("SAMSUNG-SGH-I317"),
    SAMSUNG_GALAXY_NOTE_2_INTERN("GT-N7100"),
    SAMSUNG_GALAXY_NOTE_2_LTE_INTERN("GT-N7105"),
    SAMSUNG_GALAXY_NOTE_2_SPRINT("SPH-L900"),
    SAMSUNG_GALAXY_NOTE_2_TMO("SGH-T889"),
    SAMSUNG_GALAXY_NOTE_2_USC("SCH-R950"),
    SAMSUNG_GALAXY_NOTE_2_VZW("SCH-I605"),
    SAMSUNG_GALAXY_NOTE_3("SM-N900"),
    SAMSUNG_GALAXY_NOTE_3_ATT("SAMSUNG-SM-N900"),
    SAMSUNG_GALAXY_TAB_7_ATT("SAMSUNG-SGH-I987"),
    SAMSUNG_GALAXY_TAB_7_TMO("SGH-T849"),
    SAMSUNG_GALAXY_TAB_7_US_WIFI("GT-P1010"),
    SAMSUNG_GALAXY_TAB_7_VZW("SCH-I800"),
    SAMSUNG_GALAXY_TAB_7_PLUS_TMO("SGH-T869"),
    SAMSUNG_GALAXY_TAB_7_PLUS_US_WIFI("GT-P6210"),
    SAMSUNG_GALAXY_TAB_7_7_VZW("SCH-I815"),
    SAMSUNG_GALAXY_TAB_8_9_ATT("SAMSUNG-SGH-I957"),
    SAMSUNG_GALAXY_TAB_10_ATT("SAMSUNG-SGH-I497"),
    SAMSUNG_GALAXY_TAB_10_INTERN("GT-5100"),
    SAMSUNG_GALAXY_TAB_10_INTERN_2("GT-7500"),
    SAMSUNG_GALAXY_TAB_10_INTERN_3("GT-7501"),
    SAMSUNG_GALAXY_TAB_10_INTERN_4("GT-7510"),
    SAMSUNG_GALAXY_TAB2_7_INTERN("GT-P3100"),
    SAMSUNG_GALAXY_TAB2_7_INTERN_WIFI("GT-P3110"),
    SAMSUNG_GALAXY_TAB2_7_VZW("SCH-I705"),
    SAMSUNG_GALAXY_TAB2_10_1_INTERN("GT-P5100"),
    SAMSUNG_GALAXY_TAB2_10_1_INTERN_WIFI("GT-P5110"),
    SAMSUNG_GALAXY_TAB2_10_1_SPRINT("SPH-P500"),
    SAMSUNG_GALAXY_TAB2_10_1_TMO("SGH-T779"),
    SAMSUNG_GALAXY_TAB2_10_1_US("GT-P5103"),
    SAMSUNG_GALAXY_TAB2_10_1_US_WIFI("GT-P5113"),
    SAMSUNG_GALAXY_TAB2_10_1_VZW("SCH-I915"),
    SONY_XPERIA_M("C1905"),
    SONY_XPERIA_L("C2105"),
    SONY_XPERIA_SP("C5303"),
    SONY_XPERIA_Z1_COMPACT("D5503", AudioProfile.FULL_SW_EC_SOLICALL_Z1C),
    YULONG_COOLPAD_4G_METRO("5860E");

    private static final String TAG = DeviceHardwareConfiguration.class.getCanonicalName();
    /**
     * Stays null until getPerformanceProfile first runs detection.
     */
    private static DevicePerformanceProfile cachedPerformanceProfile = null;
    /**
     * -1 means the core count has not been read yet. countCpuCores never returns a negative value,
     * so this marker is replaced on the first call.
     */
    private static int cachedCpuCount = -1;
    private String mModelPrefix;
    private AudioProfile mAudioProfile;

    /**
     * Constants that give no profile fall back to FULL_HW_EC here.
     */
    DeviceHardwareConfiguration(String modelPrefix) {
        init(modelPrefix, AudioProfile.FULL_HW_EC);
    }

    DeviceHardwareConfiguration(String modelPrefix, AudioProfile audioProfile) {
        init(modelPrefix, audioProfile);
    }

    private void init(String modelPrefix, AudioProfile aProfile) {
        mModelPrefix = modelPrefix;
        mAudioProfile = aProfile;
    }

    /**
     * Lowercasing both sides with Locale.US makes the match independent of case and of the device
     * locale. Example: model "GT-I9505" becomes "gt-i9505", which matches GALAXY_S4_INTERN_LTE and
     * yields FULL_HW_EC_S4. An unlisted model matches nothing and reaches the fallback. No
     * constant uses FULL_SW_EC_SOLICALL, so that profile is returned only for unlisted models, and
     * detectPerformanceProfile relies on this.
     */
    public static AudioProfile selectAudioProfile() {
        String model = Build.MODEL;

        for (DeviceHardwareConfiguration dhc : DeviceHardwareConfiguration.values()) {
            // Without this guard an empty prefix would match every model and stop the search at
            // that constant.
            if (!TextUtils.isEmpty(dhc.mModelPrefix)) {
                if (model.toLowerCase(Locale.US).startsWith(dhc.mModelPrefix.toLowerCase(Locale.US))) {
                    return dhc.mAudioProfile;
                }
            }
        }

        // fallback for unknown models
        return AudioProfile.FULL_SW_EC_SOLICALL;
    }

    /* Returns the number of CPU cores, read from /sys/devices/system/cpu/
     * file system
     */
    private static int countCpuCores() {
        // Pattern.matches must match the whole name, so only "cpu" followed by one digit passes;
        // sibling entries such as "cpufreq" or "cpuidle" are excluded.
        final class CpuDirectoryFilter implements FileFilter {
            @Override
            public final boolean accept(File pathname) {
                return Pattern.matches("cpu[0-9]", pathname.getName());
            }
        }

        int result = 1;
        try {
            File cpuDir = new File("/sys/devices/system/cpu/");
            File[] cpus = cpuDir.listFiles(new CpuDirectoryFilter());

            // If listFiles returns null because the directory cannot be read, this line throws,
            // the catch swallows it, and result keeps its starting value of 1.
            result = cpus.length;
        } catch (Exception e) {
            // ignore exceptions here. We return at least one core.
        }
        return result;
    }

    /**
     * Returns total RAM in bytes from the first line of /proc/meminfo, 0 if the file is empty, or
     * -1 on an I/O error. Example: "MemTotal:  2048000 kB" splits into ["MemTotal:", "2048000",
     * "kB"], and 2048000 * 1024L gives 2,097,152,000 bytes. The long literal keeps the product
     * from overflowing int.
     */
    private static long readTotalMemory() {
        long result = 0L;
        try {
            FileReader reader = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(reader, 8192);
            String line = br.readLine();
            if (line != null) {
                // second field holds the total memory in kB
                String[] fields = line.split("\\s+");
                result = Integer.valueOf(fields[1]) * 1024L;
            }
            br.close();
        } catch (IOException e) {
            result = -1L;
        }
        return result;
    }

    /**
     * Returns ABIs supported by the device.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbis() {
        String[] list;
        // Build.SUPPORTED_ABIS exists only from Lollipop on; older releases expose just the two
        // legacy fields CPU_ABI and CPU_ABI2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            list = Build.SUPPORTED_ABIS;
        } else {
            list = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
        return list;
    }

    /**
     * Returns true if the device supports the 'armeabi-v7a' ABI.
     */
    private static boolean hasArmeabiV7Abi() {
        String[] list = getSupportedAbis();

        boolean has7 = false;
        for (String abi : list) {
            // The comparison is exact and case-sensitive. Calling equals on the constant means a
            // null entry in the list simply fails to match.
            if ("armeabi-v7a".equals(abi)) {
                has7 = true;
                break;
            }
        }

        return has7;
    }

    /**
     * Reads the directory only on the first call; later calls return the stored count.
     */
    public static int getCpuCount() {
        if (cachedCpuCount < 0) {
            cachedCpuCount = countCpuCores();
        }
        return cachedCpuCount;
    }

    /**
     * Detection, including its error logging, runs once; every later caller gets the same stored
     * value.
     */
    public static DevicePerformanceProfile getPerformanceProfile() {
        if (cachedPerformanceProfile == null) {
            cachedPerformanceProfile = detectPerformanceProfile();
        }
        return cachedPerformanceProfile;
    }

    /**
     * The checks run in order, and the first failing one returns INSUFFICIENT. If the ABI and
     * memory checks pass, the core count sets the tier.
     */
    private static DevicePerformanceProfile detectPerformanceProfile() {
        // Check support for ARMv7.
        if (!hasArmeabiV7Abi()) {
            Log.e(TAG, "cpu arch not supported for video calling. Available ABIs "
                    + Arrays.toString(getSupportedAbis()));
            return DevicePerformanceProfile.INSUFFICIENT;
        }

        // Check system memory.
        long totalMemory = readTotalMemory();
        // The totalMemory > 0 test skips the memory check when the read failed (-1) or found
        // nothing (0), so unknown memory does not block the device. 512 * 1024 * 1024 is
        // 536,870,912 and fits in an int. Example: 2,097,152,000 bytes passes; 400 MB fails.
        if (totalMemory > 0 && totalMemory < 512 * 1024 * 1024) {
            Log.e(TAG, "Not enough memory for video calling. Total memory: " + totalMemory + " bytes");
            return DevicePerformanceProfile.INSUFFICIENT;
        }

        int cores = getCpuCount();
        DevicePerformanceProfile result = DevicePerformanceProfile.MEDIUM;

        // One core (or 0, if no cpuN entries were found) gives LOW only for an unlisted model, and
        // MEDIUM for a listed one. Two or three cores stay MEDIUM, and four or more give HIGH.
        if (cores <= 1) {
            if (selectAudioProfile() == AudioProfile.FULL_SW_EC_SOLICALL) {
                result = DevicePerformanceProfile.LOW;
            }
        } else if (cores >= 4) {
            result = DevicePerformanceProfile.HIGH;
        }

        return result;
    }
}
