/*
 * Computes date ranges and formats times, both in the JVM's default time zone.
 * determine_From_To_Times turns a period name into start and end milliseconds, and
 * longdateToString renders a millisecond time with a pattern.
 */
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time formats.
 */
public final class DateTime
{
	private DateTime()
	{
	}

	/**
	 * The start (date1) and end (date2, its last millisecond) of a named period in the server's zone
	 * (users keep no zone of their own): today, yesterday, this_week, last_week (weeks begin on
	 * Monday), this_month or last_month.
	 */
	public static java.util.Hashtable determine_From_To_Times(String period, Long userId)
	{
		java.time.LocalDate today = java.time.LocalDate.now();
		// Weeks in java.time run from Monday to Sunday, so on a Sunday this gives the Monday six
		// days earlier, not the next one.
		java.time.LocalDate monday = today.with(java.time.DayOfWeek.MONDAY);
		java.time.LocalDate from;
		java.time.LocalDate to;
		// Each case sets the start of the period and the start of the one after it; a null period
		// throws NullPointerException from the string switch.
		switch (period) {
		case "today": from = today; to = today.plusDays(1); break;
		case "yesterday": from = today.minusDays(1); to = today; break;
		case "this_week": from = monday; to = monday.plusWeeks(1); break;
		case "last_week": from = monday.minusWeeks(1); to = monday; break;
		case "this_month": from = today.withDayOfMonth(1); to = from.plusMonths(1); break;
		case "last_month": to = today.withDayOfMonth(1); from = to.minusMonths(1); break;
		default: throw new IllegalArgumentException("Unknown period " + period);
		}
		java.time.ZoneId zone = java.time.ZoneId.systemDefault();
		java.util.Hashtable<String, Long> range = new java.util.Hashtable<>();
		range.put("date1", from.atStartOfDay(zone).toInstant().toEpochMilli());
		// One millisecond before the next period starts, so date2 is the last instant inside the
		// range, and a day shortened or lengthened by a daylight-saving change is still covered
		// exactly.
		range.put("date2", to.atStartOfDay(zone).toInstant().toEpochMilli() - 1);
		return range;
	}

	/** The time (milliseconds since the epoch) in the pattern of SimpleDateFormat, in the server's zone. */
	public static String longdateToString(long millis, String format)
	{
		// A new SimpleDateFormat is created on each call because the class is not thread-safe; an
		// invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(format).format(new Date(millis));
	}
}
