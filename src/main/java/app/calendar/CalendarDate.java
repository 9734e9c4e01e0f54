/*
 * Holds a Gregorian year, month and day with a serial number, and orders, compares, hashes and
 * prints dates by the three calendar fields alone.
 */
package app.calendar;

import java.io.Serializable;

/**
 * Immutable object representing a Gregorian date.
 */
public class CalendarDate implements Serializable, Comparable<CalendarDate> {
    /**
     * Gregorian year
     */
    public final int year;

    /**
     * Gregorian month
     */
    public final int month;

    /**
     * Gregorian day of the month
     */
    public final int day;

    /**
     * Serial number of the date
     */
    public final int serial;

    public CalendarDate(int year, int month, int day, int julianDay) {
        this.year = year;
        this.month = month;
        this.day = day;
        // The serial is stored as given, and no field is checked for range or consistency.
        this.serial = julianDay;
    }
    
    @Override
    public int compareTo(CalendarDate that) {
        // Year decides first, then month, then day; serial is ignored, so equals also ignores it.
        int yd = Integer.compare(this.year, that.year);
        if (yd != 0) return yd;
        int md = Integer.compare(this.month, that.month);
        if (md != 0) return md;
        return Integer.compare(this.day, that.day);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CalendarDate && 0 == compareTo((CalendarDate) other);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal dates hash alike; 2020-01-01 gives 31 *
        // (31 * 2020 + 1) + 1 = 1941252.
        return (31 * ((31 * this.year) + this.month)) + this.day;
    }

    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d", year, month, day);
    }
}
