/*
 * Formats a byte count for display by dividing by 1024 until the value drops below 1024 or the
 * largest unit is reached. The static helpers each build an instance and return its toString.
 */
package st.jibe.sdk.client.utils;

import java.util.Locale;

/**
 * A number of bytes, shown in the largest unit that keeps it at one or more: B, KB, MB or GB.
 */
public class DataVolume {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    private final long bytes;

    public DataVolume(long bytes) {
        this.bytes = bytes;
    }

    /**
     * Formats a size, e.g. 1536 gives "1.5 KB" and 512 gives "512 B".
     */
    public static String a(long bytes) {
        return new DataVolume(bytes).toString();
    }

    public static String format(long bytes) {
        return a(bytes);
    }

    @Override
    public String toString() {
        int unit = 0;
        double value = bytes;
        // The loop stops at GB, so 3 × 1024⁴ bytes prints "3072.0 GB". Zero or negative counts
        // skip it and print as bytes, for example "-5 B".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            // Whole bytes print with no decimal, from the long field rather than the double.
            return bytes + " " + UNITS[0];
        }
        // Locale.US keeps the decimal point a dot on every device locale.
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }
}
