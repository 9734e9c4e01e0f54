package app.astro;

/**
 * Trigonometry in degrees and the calendar arithmetic the prayer calculator needs.
 */
public final class AstroMath {

    private AstroMath() {
    }

    public static double sinDeg(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    public static double cosDeg(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    /**
     * Hour angle, in degrees, at which the sun stands at the given altitude, or
     * Double.POSITIVE_INFINITY where it never reaches that altitude on that day.
     */
    public static double hourAngle(double latitude, double altitude, double declination) {
        final double cosHourAngle = (sinDeg(altitude) - sinDeg(latitude) * sinDeg(declination))
                / (cosDeg(latitude) * cosDeg(declination));
        if (cosHourAngle < -1 || cosHourAngle > 1) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.toDegrees(Math.acos(cosHourAngle));
    }

    /**
     * Astronomical Julian day at 0h UT of a Gregorian date; 17 April 1999 gives 2451285.5.
     */
    public static double toJulianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        final int century = year / 100;
        final int gregorianCorrection = 2 - century + century / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day
                + gregorianCorrection - 1524.5;
    }
}
