/*
 * A GregorianCalendar in the default time zone that formats its time as fixed-width strings, both
 * for file names and for display in year-first, US and European orders. Each month, day, hour,
 * minute and second is written as two digits by emitting its tens and units separately; the year
 * is written as is.
 */
package kmi.tools;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LocalCalendar extends GregorianCalendar {
  public LocalCalendar(long currentTimeMillis) {
	super();

	// A negative value keeps the current time set by the superclass constructor; zero is taken as
	// a real instant.
	if (currentTimeMillis >= 0)
	  setTimeInMillis(currentTimeMillis);
  }

  public LocalCalendar() {
	this(-1);
  }

  public void setLocalTimeMillis(long currentTimeMillis) {
	setTimeInMillis(currentTimeMillis);
  }

  public String toFileName() {
	int year = get(YEAR);
	// MONTH is zero-based, hence the +1; month 3 is written as "0" then "3". The result has the
	// form yyyyMMdd_HHmmss.
	int month = get(MONTH) + 1;
	int day = get(DAY_OF_MONTH);

	int hours = get(HOUR_OF_DAY);
	int minutes = get(MINUTE);
	int seconds = get(SECOND);

	return new String("" + year + (month / 10) + (month % 10) + (day / 10)
	    + (day % 10) + "_" + (hours / 10) + (hours % 10) + (minutes / 10)
	    + (minutes % 10) + (seconds / 10) + (seconds % 10));
  }

  public String toShortFileName() {
	int year = get(YEAR);
	int month = get(MONTH) + 1;
	int day = get(DAY_OF_MONTH);

	return new String("" + year + (month / 10) + (month % 10) + (day / 10)
	    + (day % 10));
  }

  public String toString() {
	int year = get(YEAR);
	int month = get(MONTH) + 1;
	int day = get(DAY_OF_MONTH);

	int hours = get(HOUR_OF_DAY);
	int minutes = get(MINUTE);
	int seconds = get(SECOND);
	// Milliseconds are cut to hundredths, so 987 ms prints as ".98".
	int centis = get(MILLISECOND) / 10;

	return new String("" + year + "/" + (month / 10) + (month % 10) + "/"
	    + (day / 10) + (day % 10) + " " + (hours / 10) + (hours % 10) + ":"
	    + (minutes / 10) + (minutes % 10) + ":" + (seconds / 10) + (seconds % 10) + "."
	    + (centis / 10) + (centis % 10));
  }

  public String toUSAString() {
	int year = get(YEAR);
	int month = get(MONTH) + 1;
	int day = get(DAY_OF_MONTH);

	int hours = get(HOUR_OF_DAY);
	int minutes = get(MINUTE);
	int seconds = get(SECOND);

	return new String("" + (month / 10) + (month % 10) + "/" + (day / 10)
	    + (day % 10) + "/" + year + " " + (hours / 10) + (hours % 10) + ":"
	    + (minutes / 10) + (minutes % 10) + ":" + (seconds / 10) + (seconds % 10));
  }

  public String toShortUSAString() {
	int year = get(YEAR);
	int month = get(MONTH) + 1;
	int day = get(DAY_OF_MONTH);

	return new String("" + (month / 10) + (month % 10) + "/" + (day / 10)
	    + (day % 10) + "/" + year);
  }

  public String toEuropeString() {
	int year = get(YEAR);
	int month = get(MONTH) + 1;
	int day = get(DAY_OF_MONTH);

	int hours = get(HOUR_OF_DAY);
	int minutes = get(MINUTE);
	int seconds = get(SECOND);

	return new String("" + (day / 10) + (day % 10) + "/" + (month / 10)
	    + (month % 10) + "/" + year + " " + (hours / 10) + (hours % 10) + ":"
	    + (minutes / 10) + (minutes % 10) + ":" + (seconds / 10) + (seconds % 10));
  }

  public String getTimeZoneId() {
	TimeZone timeZone = getTimeZone();
	return timeZone.getID();
  }

  /**
   * Gives the offset from UTC in milliseconds at this calendar's instant, with daylight saving
   * included.
   */
  public int getTimeZoneOffset() {
	TimeZone timeZone = getTimeZone();
	return timeZone.getOffset(getTimeInMillis());
  }
}
