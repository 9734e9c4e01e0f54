/*
 * Plain JUnit checks with no Android runtime. times() builds a calculator at UTC with the 18°/17°
 * twilight preset and an Asr factor of 1, and its results are compared with almanac instants
 * parsed by utc(), using tolerances that absorb minute rounding. place() builds the location-level
 * PrayerTimes from coordinates alone, which the tests use for the zone-derived offset and for
 * choosing the next prayer. Further tests check the Hijri conversion at the epoch and at month and
 * year edges, and which strings the location form's validators accept or refuse.
 */
package app.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.calendar.CalendarDate;
import app.calendar.HijriCalendar;
import app.menu.location.LocationValidator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import kotlin.Pair;

import org.junit.Test;

/**
 * The rules the screens and alarms rest on: the calculator, the next prayer, the Hijri calendar,
 * the time zone of a place and the location form's validators.
 */
public class PrayerRulesTest {

    /**
     * A timezoneOffset of 0 makes every returned time UTC, matching what utc() parses. The month
     * argument is 1-based and is shifted to GregorianCalendar's 0-based month. setDate runs before
     * computeTimes, whose result is returned.
     */
    private static PrayerTimes times(double latitude, double longitude, int year, int month, int day) {
        PrayerCalculator calculator = new PrayerCalculator();
        calculator.latitude = latitude;
        calculator.longitude = longitude;
        calculator.timezoneOffset = 0.0;
        calculator.angles = TwilightAngles.presetFajr18Isha17;
        calculator.asrFactor = 1;
        return calculator.setDate(new GregorianCalendar(year, month - 1, day)).computeTimes();
    }

    /**
     * The format's zone is forced to UTC, so the expected instants do not depend on the JVM's
     * default zone.
     */
    private static long utc(String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }

    @Test
    public void londonAtMidsummerMatchesTheAlmanac() throws Exception {
        // Sunrise 04:43:09, solar noon 13:02:19 and sunset 21:21:25 BST on 21 June 2024; the
        // calculator rounds up to the next minute.
        PrayerTimes london = times(51.5074, -0.1278, 2024, 6, 21);
        // The 70000 ms tolerance covers a round-up of up to 60 seconds plus ten seconds of slack.
        // The almanac's summer-time clock is written here one hour back, as UTC.
        assertEquals(utc("2024-06-21 03:43:09"), london.timeAt(1).getTime(), 70000);
        assertEquals(utc("2024-06-21 12:02:19"), london.dhuhr().getTime(), 70000);
        assertEquals(utc("2024-06-21 20:21:25"), london.maghrib().getTime(), 70000);
        assertTrue(london.asr().after(london.dhuhr()) && london.asr().before(london.maghrib()));
        // The sun stays above -18 and -17 degrees all night.
        assertNull(london.fajr());
        // At latitude 51.51° with a declination of about +23.44°, the sun's lowest altitude is
        // 51.51 + 23.44 − 90 ≈ −15.1°, so neither twilight angle is ever reached.
        assertNull(london.isha());
    }

    @Test
    public void polarNightLeavesTheDaylightTimesUndefined() {
        // At 69.65° north in midwinter, with a declination of about −23.44°, the noon altitude is
        // 90 − 69.65 − 23.44 ≈ −3.1°, so sunrise, noon, Asr and sunset have no solution. The
        // midnight altitude of about −43.8° means −18° is still crossed, so Fajr exists.
        PrayerTimes tromso = times(69.6492, 18.9553, 2024, 12, 21);
        assertNull(tromso.timeAt(1));
        assertNull(tromso.dhuhr());
        assertNull(tromso.asr());
        assertNull(tromso.maghrib());
        assertNotNull(tromso.fajr());
    }

    @Test(expected = IllegalStateException.class)
    public void calculatorRefusesBeforeItIsSetUp() {
        // No date, place or angles were given, so computeTimes must throw instead of returning
        // times.
        new PrayerCalculator().computeTimes();
    }

    /**
     * Only coordinates are passed here, not an offset; the offset is derived from them, as the
     * next test checks.
     */
    private static app.location.PrayerTimes place(double latitude, double longitude) {
        return new app.location.PrayerTimes(new PrayerCalculator(), latitude, longitude,
                TwilightAngles.presetFajr18Isha17, false, new SimpleDateFormat("HH:mm"), "Zuhr");
    }

    @Test
    public void makkahIsThreeHoursAheadOfUtc() {
        app.location.PrayerTimes makkah = place(21.42664, 39.82563);
        // The same offset must also reach the calculator that was handed to the constructor.
        assertEquals(3.0, makkah.timeZoneOffset, 0);
        assertEquals(3.0, makkah.timeCalculator.timezoneOffset, 0);
        // Kiritimati keeps the zones' widest offset, +14 hours.
        assertEquals(14.0, place(1.87, -157.4).timeZoneOffset, 0);
    }

    @Test
    public void nextPrayerBeforeFajrBetweenPrayersAndAfterIsha() {
        // Dakar keeps UTC all year, so the next day's times lie wholly after today.
        app.location.PrayerTimes dakar = place(14.7167, -17.4677);
        long now = System.currentTimeMillis();
        // These are hour offsets from the base instant for the six daily times in order, so Fajr
        // falls at base + 1 h and Zuhr at base + 3 h.
        double[] hours = {1, 2, 3, 4, 5, 6};

        Pair<String, Date> beforeFajr = dakar.nextPrayer(new PrayerTimes(now, hours.clone()));
        assertEquals("Fajr", beforeFajr.getFirst());
        // Fajr is due at now + 1 h. The expected 61 minutes with a one-minute tolerance accepts
        // anything from 60 to 62 minutes ahead.
        assertEquals(now + 3660000, beforeFajr.getSecond().getTime(), 60000);

        // The base is 3 h 2 min ago, so Zuhr passed two minutes ago and Asr, at base + 4 h, comes
        // next.
        Pair<String, Date> afterZuhr = dakar.nextPrayer(new PrayerTimes(now - 3 * 3600000 - 120000, hours.clone()));
        assertEquals("Asr", afterZuhr.getFirst());

        // With the base shifted two minutes the other way, Zuhr is still ahead and is chosen.
        Pair<String, Date> atZuhr = dakar.nextPrayer(new PrayerTimes(now - 3 * 3600000 + 120000, hours.clone()));
        assertEquals("Zuhr", atZuhr.getFirst());

        // tomorrow is taken before nextPrayerDate is reset to now, so it is slightly earlier than
        // now plus a day; the call must move nextPrayerDate to at least that instant.
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, 1);
        dakar.nextPrayerDate = new GregorianCalendar();
        // Isha, at base + 6 h, was an hour ago, so the answer rolls over to the next day's Fajr.
        Pair<String, Date> afterIsha = dakar.nextPrayer(new PrayerTimes(now - 7 * 3600000, hours.clone()));
        assertEquals("Fajr", afterIsha.getFirst());
        assertTrue(afterIsha.getSecond().getTime() > now);
        assertFalse(dakar.nextPrayerDate.before(tomorrow));
    }

    /**
     * Joining the four values into one string lets a failure show all of them together. serial is
     * the field in which toHijri returns the month's length.
     */
    private static void assertHijri(int year, int month, int day, int monthLength, GregorianCalendar date) {
        CalendarDate hijri = HijriCalendar.toHijri(date);
        assertEquals(year + "-" + month + "-" + day + "/" + monthLength,
                hijri.year + "-" + hijri.month + "-" + hijri.day + "/" + hijri.serial);
    }

    @Test
    public void hijriDatesAtTheEpochAndAtMonthEnds() {
        // Day index 0 from the epoch is Muharram 1. Muharram's table entry is 1, so the month has
        // 30 days.
        assertHijri(1420, 0, 1, 30, new GregorianCalendar(1999, Calendar.APRIL, 17));
        assertHijri(1420, 0, 30, 30, new GregorianCalendar(1999, Calendar.MAY, 16));
        // Twenty-nine days later the index reaches 30, which equals Muharram's length, so the loop
        // moves on to month 1. That month's entry of 0 gives it 29 days.
        assertHijri(1420, 1, 1, 29, new GregorianCalendar(1999, Calendar.MAY, 17));
        // 1420 is the 10th year of its cycle, so its Dhul-Hijjah has 30 days.
        assertHijri(1420, 11, 30, 30, new GregorianCalendar(2000, Calendar.APRIL, 5));
        // As a leap year, 1420 has 6 × 30 + 5 × 29 + 30 = 355 days. Index 354 was its last day,
        // and index 355 opens Muharram 1421.
        assertHijri(1421, 0, 1, 30, new GregorianCalendar(2000, Calendar.APRIL, 6));
    }

    @Test
    public void validatorsAcceptGoodAndRejectBadInput() {
        // Surrounding spaces and a hyphen pass, while an empty name and markup are refused.
        assertTrue(LocationValidator.NAME_VALIDATOR.invoke(" Saint-Denis "));
        assertFalse(LocationValidator.NAME_VALIDATOR.invoke(""));
        assertFalse(LocationValidator.NAME_VALIDATOR.invoke("<b>Paris"));

        // Both a comma and a point work as the decimal separator, and −68 is the lowest latitude
        // accepted among these. An explicit plus sign or a trailing letter fails.
        for (String good : new String[] {"-67,5", "74.9", "0", "-68"}) {
            assertTrue(good, LocationValidator.LATITUDE_VALIDATOR.invoke(good));
        }
        for (String bad : new String[] {"-68.5", "76", "+10", "1a"}) {
            assertFalse(bad, LocationValidator.LATITUDE_VALIDATOR.invoke(bad));
        }
        // 180 itself and a comma decimal pass; 181 and a bare minus sign fail.
        for (String good : new String[] {"180", "-179,99", "2.35"}) {
            assertTrue(good, LocationValidator.LONGITUDE_VALIDATOR.invoke(good));
        }
        for (String bad : new String[] {"180.0", "181", "-"}) {
            assertFalse(bad, LocationValidator.LONGITUDE_VALIDATOR.invoke(bad));
        }
        // A signed comma decimal counts as a number, but exponent notation does not.
        assertTrue(LocationValidator.NUMBER_VALIDATOR.invoke("-12,25"));
        assertFalse(LocationValidator.NUMBER_VALIDATOR.invoke("1e3"));
    }
}
