/*
 * Checks the string forms that TimeFormatUtil and LocalCalendar give for one fixed local time,
 * that GMTCalendar prints GMT fields whatever the local zone, and that a StopWatch's remaining
 * time falls.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class TimeTest {

    @Test
    void formatsAFixedDate() {
        Calendar cal = new GregorianCalendar(2024, Calendar.MARCH, 5, 7, 8, 9);
        // The 120 ms prints as .12, two digits of fraction.
        cal.set(Calendar.MILLISECOND, 120);
        assertEquals("20240305_070809", TimeFormatUtil.toFileName(cal));
        assertEquals("2024-03-05T07:08:09.12", TimeFormatUtil.toISO8601(cal));
        assertEquals("03/05/2024 07:08:09.12", TimeFormatUtil.toUSAString(cal));
        assertEquals("03/05/2024", TimeFormatUtil.toShortUSAString(cal));
        assertEquals("05-Mar-2024 07:08:09.12", TimeFormatUtil.toEuropeString(cal));
        assertEquals("05-Mar-2024", TimeFormatUtil.toShortEuropeString(cal));
        assertEquals("05-Mar-2024 07:08:09", TimeFormatUtil.toMatLab0String(cal));

        // Built from the same instant's milliseconds, so its local fields match; its Europe form
        // is day/month/year in numbers, unlike the dd-MMM-yyyy forms above.
        LocalCalendar local = new LocalCalendar(cal.getTimeInMillis());
        assertEquals("2024/03/05 07:08:09.12", local.toString());
        assertEquals("20240305_070809", local.toFileName());
        assertEquals("20240305", local.toShortFileName());
        assertEquals("03/05/2024 07:08:09", local.toUSAString());
        assertEquals("03/05/2024", local.toShortUSAString());
        assertEquals("05/03/2024 07:08:09", local.toEuropeString());
        assertEquals(local.getTimeZone().getID(), local.getTimeZoneId());
    }

    @Test
    void gmtCalendarIgnoresTheLocalZone() {
        GMTCalendar gmt = new GMTCalendar();
        // The 3723450 ms splits into 1 h (3600000) + 2 min (120000) + 3 s (3000) + 450 ms.
        gmt.setGMTMillis(86400000L + 3723450L); // 1970-01-02 01:02:03.45 GMT
        assertEquals("1970/01/02 01:02:03.45", gmt.toString());
    }

    @Test
    void stopWatchCountsDown() {
        StopWatch watch = new StopWatch(10000);
        watch.mark();
        long first = watch.check();
        // Right after mark, the remaining time lies within one second below the 10000 ms set; the
        // value itself is the failure message.
        assertTrue(first > 9000 && first <= 10000, "" + first);
        Misc.sleep(50);
        assertTrue(watch.check() < first);
    }
}
