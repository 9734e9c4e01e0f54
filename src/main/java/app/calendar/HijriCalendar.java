package app.calendar;

import static app.astro.AstroMath.toJulianDay;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Arithmetic Islamic calendar counted from 1 Muharram 1420, Julian day 2451285.5.
 */
public final class HijriCalendar {
    private static final int FIRST_YEAR = 1420;
    private static final double FIRST_JULIAN_DAY = 2451285.5;
    private static final int YEARS = 100;

    /**
     * One entry per month from Muharram 1420: the month has 29 days plus its entry.
     */
    public static final int[] monthLengthOffsets = new int[YEARS * 12];

    static {
        for (int year = 0; year < YEARS; year++) {
            for (int month = 0; month < 12; month++) {
                // Odd months (Muharram, Rabi Al-Awwal, ...) have 30 days, even ones 29.
                monthLengthOffsets[year * 12 + month] = month % 2 == 0 ? 1 : 0;
            }
            if (isLeapYear(FIRST_YEAR + year)) {
                monthLengthOffsets[year * 12 + 11] = 1;
            }
        }
    }

    private HijriCalendar() {
    }

    /**
     * Dhu al-Hijjah has 30 days in years 2, 5, 7, 10, 13, 16, 18, 21, 24, 26 and 29 of each 30-year
     * cycle.
     */
    private static boolean isLeapYear(int year) {
        return (11 * year + 14) % 30 < 11;
    }

    /**
     * @return the Hijri year, month (0 is Muharram), day, and the number of days in that month
     */
    public static CalendarDate toHijri(GregorianCalendar date) {
        int days = (int) (toJulianDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH)) - FIRST_JULIAN_DAY);
        int month = 0;
        while (days >= 29 + monthLengthOffsets[month]) {
            days -= 29 + monthLengthOffsets[month];
            month++;
        }
        return new CalendarDate(FIRST_YEAR + month / 12, month % 12, days + 1, 29 + monthLengthOffsets[month]);
    }
}
