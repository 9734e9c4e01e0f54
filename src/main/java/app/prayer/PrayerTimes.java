package app.prayer;

import java.util.Date;
import java.util.Iterator;

/**
 * Iterable view of prayer times for the day.
 *
 * <p>The {@link java.util.Date} objects returned from the iterator are rounded up to the minute.</p>
 *
 * Sample usage:
 * <pre>
 *     for (Date moment : pt) { ... }
 * </pre>
 *
 * @see #iterator()
 */
public class PrayerTimes implements Iterable<Date> {

    public double[] times;
    public long dayStartMillis;

    /**
     * Receives the hours after the day start.
     */
    public PrayerTimes(long dayStartMillis, double... times) {
        // Keeps the caller's array itself, and the lines below write into it. At least five
        // entries are required, or indexing throws.
        this.times = times;
        this.dayStartMillis = dayStartMillis;

        // Without a sunrise or a sunset, Dhuhr and Asr are left undefined
        if (times[1] == Double.NEGATIVE_INFINITY || times[4] == Double.POSITIVE_INFINITY) {
            // Positive infinity marks a time as undefined, so timeAt returns null for it.
            times[2] = Double.POSITIVE_INFINITY;
            times[3] = Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Convenience function to get the time of a particular prayer.
     *
     * @param i Index of prayer (0 is 1st prayer - Fajr)
     * @return Date object for that day's prayer moment, or null if it is undefined
     */
    public Date timeAt(int i) {
        // Only the infinities count as undefined. A NaN passes: (long) of NaN is 0, so the result
        // is dayStartMillis.
        if (times[i] == Double.POSITIVE_INFINITY || times[i] == Double.NEGATIVE_INFINITY) return null;

        // Rounds up to the next whole minute. 5.51 h = 330.6 min becomes 331 min.
        long t = (long) Math.ceil(60 * times[i]); //  Convert to min
        // The int 60000 is widened to long, so the product cannot overflow int.
        t *= 60 * 1000; // Convert to ms
        t += dayStartMillis;
        return new Date(t);
    }

    /**
     * Convenience function to get {@link #timeAt(int)} of the 1st (Fajr) prayer.
     *
     * @return Date object for that day/calendar's opening of Fajr time
     */
    public Date fajr() {
        return timeAt(0);
    }

    /**
     * Convenience function to get {@link #timeAt(int)} of the 3rd (Dhuhr) prayer.
     *
     * @return Date object for that day/calendar's opening of Dhuhr time
     */
    public Date dhuhr() {
        return timeAt(2);
    }

    /**
     * Convenience function to get {@link #timeAt(int)} of the 4th (Asr) prayer.
     *
     * @return Date object for that day/calendar's opening of Asr time
     */
    public Date asr() {
        return timeAt(3);
    }

    /**
     * Convenience function to get {@link #timeAt(int)} of the 5th (Maghrib) prayer.
     *
     * @return Date object for that day/calendar's opening of Maghrib time
     */
    public Date maghrib() {
        return timeAt(4);
    }

    /**
     * Convenience function to get {@link #timeAt(int)} of the last (Isha) prayer.
     *
     * @return Date object for that day/calendar's opening of Isha time
     */
    public Date isha() {
        return timeAt(5);
    }

    @Override
    public Iterator<Date> iterator() {
        // Yields exactly six entries whatever times.length is. An undefined time comes out as
        // null.
        return new Iterator() {
            private int i = 0;

            public boolean hasNext() {
                return i < 6;
            }

            public Object next() {
                return timeAt(i++);
            }

            // The times cannot be removed through the iterator.
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

}
