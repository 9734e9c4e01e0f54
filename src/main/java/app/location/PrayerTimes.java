package app.location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.prayer.CalcSettings;
import app.prayer.PrayerCalculator;
import app.prayer.TwilightAngles;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one location's settings and finds the next prayer. The constructor writes its settings
 * into the calculator passed in, so that calculator object is changed.
 */
public final class PrayerTimes {
    /**
     * Companion object instance.
     */
    public static final Companion COMPANION = new Companion(null);
    /**
     * prayer times calculator.
     */
    public final PrayerCalculator timeCalculator;
    /**
     * user location latitude.
     */
    public final double latitude;
    /**
     * user location longitude.
     */
    public final double longitude;
    /**
     * calculation method type.
     */
    public final TwilightAngles calculationMethod;
    /**
     * juristic method type.
     */
    public final boolean asrJuristic;
    /**
     * prayer time format.
     */
    public SimpleDateFormat timeFormat;
    /**
     * next prayer date to be calculated if the all prayer times for today has passed.
     */
    public GregorianCalendar nextPrayerDate;
    /**
     * label used for the zuhr prayer.
     */
    public final String zuhrLabel;
    /**
     * user location time zone offset.
     */
    public double timeZoneOffset;
    /**
     * today's prayer times.
     */
    public app.prayer.PrayerTimes times;

    /**
     * PrayerTimes class constructor.
     *
     * @param timeCalculator
     *          prayer times calculator.
     * @param latitude
     *          user location latitude.
     * @param longitude
     *          user location longitude.
     * @param calculationMethod
     *          calculation method type.
     * @param asrJuristic
     *          juristic method type.
     * @param timeFormat
     *          prayer time format.
     * @param zuhrLabel
     *          label used for the zuhr prayer.
     */
    public PrayerTimes(final PrayerCalculator timeCalculator, final double latitude, final double longitude, final TwilightAngles calculationMethod, final boolean asrJuristic, final SimpleDateFormat timeFormat, final String zuhrLabel) {
        Intrinsics.checkNotNullParameter(timeCalculator, "timeCalculator");
        Intrinsics.checkNotNullParameter(calculationMethod, "calculationMethod");
        Intrinsics.checkNotNullParameter(timeFormat, "timeFormat");
        Intrinsics.checkNotNullParameter(zuhrLabel, "zuhrLabel");

        this.timeCalculator = timeCalculator;
        this.latitude = latitude;
        this.longitude = longitude;
        this.calculationMethod = calculationMethod;
        this.asrJuristic = asrJuristic;
        this.timeFormat = timeFormat;
        this.zuhrLabel = zuhrLabel;
        // The zone comes from the coordinates, and its offset is taken at the current instant, so
        // daylight saving in effect now is included. For example, 10800000 ms becomes 3.0 hours,
        // and a +13:00 zone gives 13.0.
        final double zoneOffset = TimeZone.getTimeZone(TimeZoneLookup.timeZoneId(latitude, longitude)).getOffset(new Date().getTime()) / 3600000.0;
        // offsets outside of the zones' -12 to +14 hours fall back to 0
        this.timeZoneOffset = -12.0 <= zoneOffset && zoneOffset <= 14.0 ? zoneOffset : 0.0;
        // The calculator gets latitude, longitude, a fixed 0.0 and the clamped offset in hours.
        this.timeCalculator.latitude = latitude;
        this.timeCalculator.longitude = longitude;
        this.timeCalculator.elevation = 0.0;
        this.timeCalculator.timezoneOffset = timeZoneOffset;
        final CalcSettings settings = CalcSettings.EMPTY;
        this.timeCalculator.angles = calculationMethod;
        // True is passed as 2 and false as 1.
        this.timeCalculator.asrFactor = asrJuristic ? 2 : 1;
        this.timeCalculator.settings = settings;
    }

    /**
     * convert a hijri month index to the month name.
     *
     * @param month
     *          month number integer.
     * @return month name.
     */
    public final String monthName(final int month) {
        final String monthName;

        // Index 0 is Muharram and 10 is Dhul-Qa'dah. Any other value, including negatives and
        // numbers above 11, gives Dhul-Hijjah.
        switch(month) {
            case 0:
                monthName = "Muharram";
                break;
            case 1:
                monthName = "Safar";
                break;
            case 2:
                monthName = "Rabi Al-Awwal";
                break;
            case 3:
                monthName = "Rabi Al-Thani";
                break;
            case 4:
                monthName = "Jumada Al-Awwal";
                break;
            case 5:
                monthName = "Jumada Al-Thani";
                break;
            case 6:
                monthName = "Rajab";
                break;
            case 7:
                monthName = "Sha'ban";
                break;
            case 8:
                monthName = "Ramadan";
                break;
            case 9:
                monthName = "Shawwal";
                break;
            case 10:
                monthName = "Dhul-Qa'dah";
                break;
            default:
                monthName = "Dhul-Hijjah";
        }
        return monthName;
    }

    /**
     * get next prayer name and time.
     *
     * @param times
     *          calculated prayer times of a day.
     *
     * @return next prayer name as first and next prayer time plus one minute as second.
     */
    public final Pair<String, Date> nextPrayer(final app.prayer.PrayerTimes times) {
        final Pair<String, Date> nextPrayer;
        // Now is read once, so every comparison in this call uses the same instant.
        final Date now = new Date();

        // A prayer counts as passed only one minute after its time. For example, with Fajr at
        // 05:00, at 05:00:30 Fajr is still returned with 05:01. The checks run in the order Fajr,
        // zuhr, Asr, Maghrib, Isha.
        if(times.fajr().getTime() + 60000 < now.getTime()) {
            if(times.dhuhr().getTime() + 60000 < now.getTime()) {
                if(times.asr().getTime() + 60000 < now.getTime()) {
                    if(times.maghrib().getTime() + 60000 < now.getTime()) {
                            if (times.isha().getTime() + 60000 < now.getTime()) {
                                // Reached only when all five times have passed. nextPrayerDate
                                // must already be set, and each call that gets here moves it one
                                // more day forward.
                                this.nextPrayerDate.add(Calendar.DATE, 1);
                                this.timeCalculator.setDate(this.nextPrayerDate);
                                // Recurses with the calculator's times for the advanced date,
                                // still compared against the same now.
                                nextPrayer = this.nextPrayer(this.timeCalculator.computeTimes());
                            } else
                                nextPrayer = new Pair<>("Isha", new Date(times.isha().getTime() + 60000));
                    } else nextPrayer = new Pair<>("Maghrib", new Date(times.maghrib().getTime() + 60000));
                } else nextPrayer = new Pair<>("Asr", new Date(times.asr().getTime() + 60000));
            } else nextPrayer = new Pair<>(this.zuhrLabel, new Date(times.dhuhr().getTime() + 60000));
        } else nextPrayer = new Pair<>("Fajr", new Date(times.fajr().getTime() + 60000));
        return nextPrayer;
    }

    /**
     * Companion object.
     */
    public static final class Companion {
        /**
         * The marker argument is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {}
    }

    /**
     * Value holder whose equals and hashCode cover all five fields.
     */
    public static final class NextPrayerRemainingTime {
        public final String prayerName;
        public final String prayerTime;
        public final long hours;
        public final long minutes;
        public final boolean isToday;

        public NextPrayerRemainingTime(String prayerName, String prayerTime, long hours, long minutes, boolean isToday) {
            Intrinsics.checkNotNullParameter(prayerName, "prayerName");
            Intrinsics.checkNotNullParameter(prayerTime, "prayerTime");
            this.prayerName = prayerName;
            this.prayerTime = prayerTime;
            this.hours = hours;
            this.minutes = minutes;
            this.isToday = isToday;
        }

        @Override
        public String toString() {
            return "NextPrayerRemainingTime(prayerName=" + this.prayerName + ", prayerTime=" + this.prayerTime + ", hours=" + this.hours + ", minutes=" + this.minutes + ", isToday=" + this.isToday + ")";
        }

        @Override
        public int hashCode() {
            String name = this.prayerName;
            int result = (name != null ? name.hashCode() : 0) * 31;
            String time = this.prayerTime;
            // Each long is folded as the xor of its high and low halves, and isToday adds 1 or 0.
            return (((result + (time != null ? time.hashCode() : 0)) * 31 + (int)(this.hours ^ this.hours >>> 32)) * 31 + (int)(this.minutes ^ this.minutes >>> 32)) * 31 + (this.isToday ? 1 : 0);
        }

        @Override
        public boolean equals(Object other) {
            boolean result;
            if (this != other) {
                equal: {
                    if (other instanceof NextPrayerRemainingTime) {
                        NextPrayerRemainingTime that = (NextPrayerRemainingTime)other;
                        if (Intrinsics.areEqual(this.prayerName, that.prayerName) && Intrinsics.areEqual(this.prayerTime, that.prayerTime)) {
                            if (this.hours == that.hours) {
                                if (this.minutes == that.minutes) {
                                    if (this.isToday == that.isToday) {
                                        break equal;
                                    }
                                }
                            }
                        }
                    }

                    result = false;
                    return result;
                }
            }

            result = true;
            return result;
        }
    }
}
