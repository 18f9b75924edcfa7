package kmi.tools;

import java.util.TimeZone;

/**
 * A LocalCalendar in the GMT time zone, whatever the machine's zone.
 */
public class GMTCalendar extends LocalCalendar {
  public GMTCalendar() {
	super();
	setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  public void setGMTMillis(long currentTimeMillis) {
	setTimeInMillis(currentTimeMillis);
  }
}
