package app.prayer;

import static app.astro.AstroMath.cosDeg;
import static app.astro.AstroMath.hourAngle;
import static app.astro.AstroMath.sinDeg;
import static app.astro.AstroMath.toJulianDay;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Calculates prayer times for a given date and location.
 */
public class PrayerCalculator {

    public TwilightAngles angles;
    public double latitude;
    public double longitude;
    public double elevation;
    /**
     * Time zone offset in hours.
     */
    public Double timezoneOffset;
    /**
     * Julian day of the calculation date.
     */
    public Double julianDay;
    public CalcSettings settings;
    public int asrFactor;

    /**
     * Computes prayer times for all prayers.
     *
     * @return Prayer times of the day
     * @throws IllegalStateException If the twilight angles, the date or the time zone offset have not been set
     */
    public PrayerTimes computeTimes() {
        // These three are objects, so null means "not set". Latitude, longitude and elevation are
        // not checked and default to 0.
        if (this.angles == null || this.julianDay == null || this.timezoneOffset == null) {
            throw new IllegalStateException("Some calculation parameter is not initialized yet");
        }

        // Compute solar position for this JD + UT offset
        final double jd = this.julianDay + (12 - this.timezoneOffset) / 24;
        // Julian centuries since JD 2451545. A jd of 2451545 + 36525 gives t = 1.
        final double t = (jd - 2451545) / 36525;
        // Solar declination in degrees
        double delta;
        {
            // Day angle in radians over a 365.25-day year. The factor 57.297 below turns it into
            // degrees.
            final double theta = 2 * Math.PI * (jd - 2451545) / 365.25;
            delta = .37877 + 23.264 * sinDeg(57.297 * theta - 79.547) +
                    .3812 * sinDeg(2 * 57.297 * theta - 82.682) +
                    .17132 * sinDeg(171.891 * theta - 59.722);
        }

        // Mean solar longitude in degrees. The periodic sum nu enters the transit time as nu /
        // 60000 hours.
        final double lambdaSun = 280.46607 + 36000.7698 * t;
        final double nu = -(1789 + 237 * t) * sinDeg(lambdaSun) - (7146 - 62 * t) * cosDeg(lambdaSun)
                + (9934 - 14 * t) * sinDeg(2 * lambdaSun) - (29 + 5 * t) * cosDeg(2 * lambdaSun)
                + (74 + 10 * t) * sinDeg(3 * lambdaSun) + (320 - 4 * t) * cosDeg(3 * lambdaSun)
                - 212 * sinDeg(4 * lambdaSun);
        // Clock time of solar noon: 12 h plus the zone offset, minus one hour per 15 degrees of
        // longitude. Offset 3, longitude 45 and nu 0 give 12.0.
        double timezonedTransit =
                this.timezoneOffset + 12 - this.longitude / 15 -
                        nu / 60000;

        // Compute prayer times as a function of latitude and twilight angle(s)
        final double lat = this.latitude;
        // Milliseconds of the day start that PrayerTimes adds its hour offsets to. jd is the local
        // noon in UT, so jd - 2440588 counts the days from the epoch to the local midnight.
        final long localMidnight = Math.round((jd - 2440588) * 24L * 60L * 60L * 1000L);

        // hourAngle returns degrees. Dividing by 15 gives hours from transit.
        final double fajrTime = hourAngle(lat, -angles.fajrAngle, delta) / 15;
        // Horizon lowered by 0.0347 * sqrt(elevation) degrees. Elevation 100 gives -1.1803. A
        // negative elevation makes the root NaN.
        final double riseTime = hourAngle(lat, -0.8333 - Math.sqrt(elevation) * 0.0347, delta) / 15;
        // Asr altitude is atan(1 / (asrFactor + tan|delta - lat|)). With asrFactor 1 and delta
        // equal to lat this is 45 degrees.
        final double asrTime = hourAngle(lat, Math.toDegrees(Math.atan(1 / (this.asrFactor + Math.tan(Math.toRadians(Math.abs(delta - lat)))))), delta) / 15;
        final double maghribTime = hourAngle(lat, -0.8333 - Math.sqrt(elevation) * 0.0347, delta) / 15;
        final double ishaTime = hourAngle(lat, -angles.ishaAngle, delta) / 15;

        // The index order is relied on by PrayerTimes: 0 Fajr, 1 sunrise, 2 Dhuhr, 3 Asr, 4
        // Maghrib, 5 Isha. Morning times are before transit, evening times after it.
        final double[] times = new double[]{
                timezonedTransit - fajrTime,
                timezonedTransit - riseTime,
                timezonedTransit,
                timezonedTransit + asrTime,
                timezonedTransit + maghribTime,
                timezonedTransit + ishaTime};

        return new PrayerTimes(localMidnight, times);
    }

    /**
     * Sets the date to calculate for.
     *
     * @return This object, for chaining
     */
    public PrayerCalculator setDate(GregorianCalendar date) {
        // Calendar.MONTH counts from 0, hence the +1.
        julianDay = toJulianDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
        return this;
    }

}
