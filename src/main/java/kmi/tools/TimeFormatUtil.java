/*
 * Builds fixed-layout text forms of a Calendar's local fields: a compact stamp for file names, an
 * ISO-like stamp with hundredths, US month/day/year, and day-monthname-year forms with or without
 * time. Each method reads the fields it needs with Calendar.get and appends them to a StringBuffer
 * in order. Each two-digit field is split into tens and units, so values below ten get a leading
 * zero. The day-monthname forms share the static month-abbreviation table, indexed by the
 * zero-based Calendar.MONTH, and years are appended as plain unpadded integers.
 */
package kmi.tools;

import java.util.Calendar;

public class TimeFormatUtil
{
	/**
	 * Twelve three-letter abbreviations at indexes 0 to 11, matching Calendar.MONTH directly; the
	 * static block below fills them once, before any method can run.
	 */
	private static String[] _monthNames = new String[12];
	
	static
	{
		_monthNames[0] = "Jan";
		_monthNames[1] = "Feb";
		_monthNames[2] = "Mar";
		_monthNames[3] = "Apr";
		_monthNames[4] = "May";
		_monthNames[5] = "Jun";
		_monthNames[6] = "Jul";
		_monthNames[7] = "Aug";
		_monthNames[8] = "Sep";
		_monthNames[9] = "Oct";
		_monthNames[10] = "Nov";
		_monthNames[11] = "Dec";
	}
	
	public TimeFormatUtil() {}
	
	/**
	 * Writes year, month, day, an underscore, then hour, minute and second with no separators; for
	 * example day 7, hour 9, minute 5, second 3 give a stamp ending in "07_090503", and stamps
	 * with four-digit years sort in time order as plain strings.
	 */
	public static String toFileName(Calendar cal)
	{
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to print January as 01.
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		StringBuffer s = new StringBuffer();
		s.append(year);
		// 2digit Month
		s.append(month / 10);
		s.append(month % 10);
		// 2digit Date
		s.append(date / 10);
		s.append(date % 10);
		s.append('_');
		// 2digit hour
		s.append(hour / 10);
		s.append(hour % 10);
		// 2digit minute
		s.append(minute / 10);
		s.append(minute % 10);
		// 2digit second
		s.append(second / 10);
		s.append(second % 10);
		return(s.toString());
	}
	
	/**
	 * Year-month-day, a 'T', then hour:minute:second and two fractional digits, with no time-zone
	 * suffix.
	 */
	public static String toISO8601(Calendar cal)
	{
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		// Milliseconds 0 to 999 divided by 10 truncate to 0 to 99: 987 ms gives 98 and prints
		// ".98", while 5 ms gives 0 and prints ".00".
		int hundredth = cal.get(Calendar.MILLISECOND) / 10;
		StringBuffer s = new StringBuffer();
		s.append(year);
		s.append('-');
		// 2digit Month
		s.append(month / 10);
		s.append(month % 10);
		s.append('-');
		// 2digit Date
		s.append(date / 10);
		s.append(date % 10);
		s.append('T');
		// 2digit hour
		s.append(hour / 10);
		s.append(hour % 10);
		s.append(':');
		// 2digit minute
		s.append(minute / 10);
		s.append(minute % 10);
		s.append(':');
		// 2digit second
		s.append(second / 10);
		s.append(second % 10);
		s.append('.');
		// hundredth second
		s.append(hundredth / 10);
		s.append(hundredth % 10);
		return(s.toString());
	}

	/**
	 * Month/day/year, a space, then 24-hour time with hundredths, built like toISO8601 but with a
	 * different field order and separators.
	 */
	public static String toUSAString(Calendar cal)
	{
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int hundredth = cal.get(Calendar.MILLISECOND) / 10;
		StringBuffer s = new StringBuffer();
		// 2digit Month
		s.append(month / 10);
		s.append(month % 10);
		s.append('/');
		// 2digit Date
		s.append(date / 10);
		s.append(date % 10);
		s.append('/');
		// Year 4 digits
		s.append(year);
		s.append(' ');
		// 2digit hour
		s.append(hour / 10);
		s.append(hour % 10);
		s.append(':');
		// 2digit minute
		s.append(minute / 10);
		s.append(minute % 10);
		s.append(':');
		// 2digit second
		s.append(second / 10);
		s.append(second % 10);
		s.append('.');
		// hundredth second
		s.append(hundredth / 10);
		s.append(hundredth % 10);
		return(s.toString());
	}

	public static String toShortUSAString(Calendar cal)
	{
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DAY_OF_MONTH);
		StringBuffer s = new StringBuffer();
		// 2digit Month
		s.append(month / 10);
		s.append(month % 10);
		s.append('/');
		// 2digit Date
		s.append(date / 10);
		s.append(date % 10);
		s.append('/');
		// Year 4 digits
		s.append(year);
		return(s.toString());
	}

	/**
	 * Day-monthname-year, then 24-hour time with hundredths, as in "07-Mar-" followed by the year,
	 * a space and the time.
	 */
	public static String toEuropeString(Calendar cal)
	{
		int year = cal.get(Calendar.YEAR);
		// Left zero-based because it indexes the name table instead of being printed; index 2
		// picks "Mar".
		int month = cal.get(Calendar.MONTH);
		int date = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int hundredth = cal.get(Calendar.MILLISECOND) / 10;
		StringBuffer s = new StringBuffer();
		// 2digit Date
		s.append(date / 10);
		s.append(date % 10);
		s.append('-');
		// 3 Digit month
		s.append(_monthNames[month]);
		s.append('-');
		// 4digit year
		s.append(year);
		// 2digit hour
		s.append(' ');
		s.append(hour / 10);
		s.append(hour % 10);
		s.append(':');
		// 2digit minute
		s.append(minute / 10);
		s.append(minute % 10);
		s.append(':');
		// 2digit second
		s.append(second / 10);
		s.append(second % 10);
		s.append('.');
		// hundredth second
		s.append(hundredth / 10);
		s.append(hundredth % 10);
		return(s.toString());
	}

	/**
	 * Date-only counterpart of toEuropeString.
	 */
	public static String toShortEuropeString(Calendar cal)
	{
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int date = cal.get(Calendar.DAY_OF_MONTH);
		StringBuffer s = new StringBuffer();
		// 2digit Date
		s.append(date / 10);
		s.append(date % 10);
		s.append('-');
		// 3 Digit month
		s.append(_monthNames[month]);
		s.append('-');
		// 4digit year
		s.append(year);
		return(s.toString());
	}

	/**
	 * Same layout as toEuropeString, but the time stops at whole seconds with no fractional part.
	 */
	public static String toMatLab0String(Calendar cal)
	{
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int date = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		StringBuffer s = new StringBuffer();
		// 2digit Date
		s.append(date / 10);
		s.append(date % 10);
		s.append('-');
		// 3 Digit month
		s.append(_monthNames[month]);
		s.append('-');
		// 4digit year
		s.append(year);
		// 2digit hour
		s.append(' ');
		s.append(hour / 10);
		s.append(hour % 10);
		s.append(':');
		// 2digit minute
		s.append(minute / 10);
		s.append(minute % 10);
		s.append(':');
		// 2digit second
		s.append(second / 10);
		s.append(second % 10);
		return(s.toString());
	}
}
