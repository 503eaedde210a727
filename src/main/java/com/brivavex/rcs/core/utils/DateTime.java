/*
 * Stores an instant as epoch milliseconds and converts it from and to dateTime text. Equality,
 * hashing and ordering use only the milliseconds, so texts in different zones that name the same
 * instant compare equal. Output is always written in UTC with a Z suffix.
 */
package com.brivavex.rcs.core.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time written as an XML Schema dateTime / RFC 3339 timestamp, e.g.
 * "2015-03-01T10:00:00Z" or "2015-03-01T12:00:00.250+02:00".
 */
public final class DateTime implements Comparable<DateTime> {

	private static final Pattern FORMAT = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?");

	private final long timeMillis;

	public DateTime(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	/**
	 * A time without zone is taken as UTC.
	 *
	 * @throws IllegalArgumentException when the text is not a dateTime
	 */
	public static DateTime parse(String text) {
		Matcher m = FORMAT.matcher(text == null ? "" : text.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("Not a dateTime: " + text);
		}
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		// Clearing first zeroes the milliseconds and other fields that set would leave untouched;
		// the month is 0-based, hence the -1.
		calendar.clear();
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		long millis = calendar.getTimeInMillis();
		if (m.group(7) != null) {
			// The fraction is padded and then cut to 3 digits: ".5" gives 500 ms and ".123456"
			// gives 123 ms.
			String fraction = (m.group(7).substring(1) + "00").substring(0, 3);
			millis += Integer.parseInt(fraction);
		}
		String zone = m.group(8);
		if (zone != null && !zone.equals("Z")) {
			int offsetMinutes = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(4, 6));
			// Subtracting the offset from local time gives UTC: for 12:00:00+02:00 the offset is
			// 120 minutes, so 7,200,000 ms are subtracted, giving 10:00:00Z; a '-' offset adds
			// instead.
			millis -= (zone.charAt(0) == '-' ? -1 : 1) * offsetMinutes * 60000L;
		}
		return new DateTime(millis);
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public long getTime() {
		return timeMillis;
	}

	@Override
	public int compareTo(DateTime other) {
		return Long.compare(timeMillis, other.timeMillis);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DateTime && ((DateTime) o).timeMillis == timeMillis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(timeMillis);
	}

	/**
	 * @return the time in UTC, with milliseconds only when there are some
	 */
	@Override
	public String toString() {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		c.setTimeInMillis(timeMillis);
		String text = String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		int millis = c.get(Calendar.MILLISECOND);
		// E.g. 250 ms writes ".250Z", while 0 ms writes just "Z".
		return text + (millis == 0 ? "" : String.format(Locale.US, ".%03d", millis)) + "Z";
	}
}
