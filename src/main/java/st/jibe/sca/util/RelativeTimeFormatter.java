/*
 * Turns a timestamp into a short label relative to now: the time of day (or "Today") for the same
 * calendar day, "Yesterday" one day back, a weekday name for up to five days back, and otherwise a
 * locale date. It counts calendar days, not 24-hour spans, and it reuses one mutable calendar and
 * one Date object, which is why both public format methods are synchronized.
 */
package st.jibe.sca.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import st.jibe.sca.R;

public class RelativeTimeFormatter {
	protected Context context;
	/**
	 * Shared scratch calendar; dayDifference overwrites it twice per call.
	 */
	private final java.util.GregorianCalendar calendar;
	private final Date date;
	private final DateFormat weekdayFormat;
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;

	public RelativeTimeFormatter(Context context) {
		this(context, false, true);
	}

	/**
	 * Creates formatter for relative time representation.
	 * 
	 * @param context Application context
	 * @param omitTime If today's timestamps are shown as "Today" instead of the time of day
	 * @param displayWeekday If timestamps of the last days are represented as localized day of the week instead of dates (ex. "Monday", "Tuesday")
	 */
	public RelativeTimeFormatter(Context context, boolean omitTime, boolean displayWeekday) {
		this.context = context;
		this.calendar = new GregorianCalendar();
		this.date = new Date();
		// A null weekdayFormat switches off weekday labels, and a null timeFormat below makes
		// today's timestamps read "Today".
		this.weekdayFormat = displayWeekday ? new SimpleDateFormat("EEEE") : null;
		this.dateFormat = DateFormat.getDateInstance();
		this.timeFormat = omitTime ? null : DateFormat.getTimeInstance(DateFormat.SHORT);
	}

	public final synchronized String format(long timestamp) {
		return format(timestamp, System.currentTimeMillis());
	}

	public final synchronized String format(long timestamp, long nowTimestamp) {
		int delta = dayDifference(timestamp, nowTimestamp);
		return formatByDayOffset(timestamp, delta);
	}

	private int dayDifference(long timestamp, long now) {
		calendar.setTimeInMillis(now);
		int nowDays = calendar.get(Calendar.DAY_OF_YEAR);
		int nowYear = calendar.get(Calendar.YEAR);
		
		calendar.setTimeInMillis(timestamp);
		int timestampDays = calendar.get(Calendar.DAY_OF_YEAR);
		int timestampYear = calendar.get(Calendar.YEAR);
		
		// Past timestamps get a day count; present or future ones get 0 when on the same calendar
		// day, otherwise Integer.MAX_VALUE.
		return timestamp < now ? computeDayOffset(nowDays, nowYear, timestampDays, timestampYear) : differentDayMarker(nowDays, nowYear, timestampDays, timestampYear);
	}

	private int computeDayOffset(int nowDays, int nowYear, int timestampDays, int timestampYear) {
		// Across a year boundary, the days of each full year in between are added to now's day of
		// year: for now on day 2 and a timestamp on day 365 of a non-leap previous year, the
		// offset is 2 + 365 - 365 = 2.
		int nowDaysOffset = (nowYear - timestampYear > 0) ? daysInYearsBetween(nowDays, nowYear, timestampYear) : nowDays;
		return nowDaysOffset - timestampDays;
	}

	private int daysInYearsBetween(int daysSinceYear, int nowYear, int timestampYear) {
		int daysInYearsBetween = daysSinceYear;
		// Walks back from the year before now down to the timestamp's year, adding 366 or 365 for
		// each.
		for (int i = nowYear - 1; i >= timestampYear; i--) {
			int daysInYear = calendar.isLeapYear(i) ? 366 : 365;
			// GregorianCalendar is leap year aware
			daysInYearsBetween += daysInYear;
		}
		return daysInYearsBetween;
	}

	private static int differentDayMarker(int nowDays, int nowYear, int eventDays, int eventYear) {
		return nowDays == eventDays && nowYear == eventYear ? 0 : Integer.MAX_VALUE; // Integer.MAX_VALUE falls through to the full date format
	}

	private String formatByDayOffset(long time, int dayOffset) {
		date.setTime(time);
		// Offset 0 gives the time or "Today", 1 gives "Yesterday", 2 to 5 give the weekday when
		// enabled, and everything else, including Integer.MAX_VALUE, gives the full date.
		return (dayOffset == 0) ? (timeFormat == null ? context.getString(R.string.today) : timeFormat.format(date)) 
				: (dayOffset == 1) ? context.getString(R.string.yesterday)
				: weekdayFormat != null && dayOffset < 6 ? weekdayFormat.format(date) 
				: dateFormat.format(date);
	}
}
