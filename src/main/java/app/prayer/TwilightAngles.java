/*
 * Pairs a Fajr and an Isha twilight angle in degrees, with five shared presets; PrayerCalculator
 * negates each angle before passing it to hourAngle.
 */
package app.prayer;

public class TwilightAngles {
    public static final TwilightAngles presetFajr18Isha17 = new TwilightAngles(18.0, 17.0);
    public static final TwilightAngles presetFajr15Isha15 = new TwilightAngles(15.0, 15.0);
    /**
     * This preset holds 19.5 and 17.5 degrees.
     */
    public static final TwilightAngles presetFajr19Isha17 = new TwilightAngles(19.5, 17.5);
    public static final TwilightAngles presetFajr18Isha18 = new TwilightAngles(18.0, 18.0);
    public static final TwilightAngles presetFajr20Isha18 = new TwilightAngles(20.0, 18.0);

    public final double fajrAngle;
    public final double ishaAngle;

    public TwilightAngles(double fajrAngle, double ishaAngle) {
        this.fajrAngle = fajrAngle;
        this.ishaAngle = ishaAngle;
    }
}
