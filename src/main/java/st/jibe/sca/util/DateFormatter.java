/*
 * Picks one of two RelativeTimeFormatters, both built once in the constructor, by the hourFormat
 * flag and formats timestamp against nowTimestamp. The two differ only in the first flag passed to
 * RelativeTimeFormatter.
 */
package st.jibe.sca.util;

import android.content.Context;

/**
 * Formats when a contact was last active, relative to now: with the hour format, today's
 * timestamps show their time of day; without it they show as "Today". Earlier days show as
 * "Yesterday", a weekday, or a date.
 */
public class DateFormatter {

    private final RelativeTimeFormatter hourFormatter;
    private final RelativeTimeFormatter dayFormatter;

    public DateFormatter(Context context) {
        hourFormatter = new RelativeTimeFormatter(context, false, true);
        dayFormatter = new RelativeTimeFormatter(context, true, true);
    }

    public final String format(long timestamp, long nowTimestamp, boolean hourFormat) {
        return (hourFormat ? hourFormatter : dayFormatter).format(timestamp, nowTimestamp);
    }
}
