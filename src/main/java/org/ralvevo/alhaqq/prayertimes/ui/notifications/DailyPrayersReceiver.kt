/*
 * Computes one day's five prayer times for the latitude, longitude and city carried by the
 * broadcast, and sets one alarm per prayer that later wakes PrayerTimeNotificationReceiver.
 * onReceive reads the Asr and twilight-angle preferences, gets the zone offset from the
 * coordinates and runs PrayerCalculator. It passes each time to schedulePrayer with ranks 1 to 5.
 * A time that has already passed is held in deferredPrayers and scheduled after the five calls.
 */
package org.ralvevo.alhaqq.prayertimes.ui.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.preference.PreferenceManager
import app.location.TimeZoneLookup
import app.prayer.CalcSettings
import app.prayer.PrayerCalculator
import app.prayer.TwilightAngles
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import org.ralvevo.alhaqq.prayertimes.R

/**
 * DailyPrayersReceiver is a broadcast receiver that should schedule notifications for
 * all the prayer times in a single day.
 */
class DailyPrayersReceiver : BroadcastReceiver() {

    /*
    A place to store one deferred notification that should not have been
     scheduled because it was already past. It is stored as prayerName => (prayerRank, prayerTimeDate)
     */
    var deferredPrayers: Map<String, kotlin.Pair<Int, Date>>? = null

    /**
     * The rank is the PendingIntent request code, so each prayer has its own alarm, and scheduling
     * the same rank again replaces the earlier one. A past time with deferred false only
     * overwrites deferredPrayers, so only the latest past prayer is kept.
     */
    fun schedulePrayer(context: Context, time: Date, prayerName: String, city: String, prayerRank: Int, deferred: Boolean = false) {
        if (time.time < Date().time && !deferred) {
            deferredPrayers = Collections.singletonMap(prayerName, kotlin.Pair(prayerRank, time))
        } else {
            val pt = Intent(context, PrayerTimeNotificationReceiver::class.java)
            pt.putExtra("prayerRank", prayerRank) // prayerRank to differentiate the PendingIntents
            pt.putExtra("prayerName", prayerName)
            pt.putExtra("city", city)
            val prayerIntent = PendingIntent.getBroadcast(context, prayerRank, pt, PendingIntent.FLAG_UPDATE_CURRENT)

            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Uses the most exact call the API level offers: setExactAndAllowWhileIdle also fires
            // in Doze from API 23, setExact from API 19, and plain set before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.time, prayerIntent)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time.time, prayerIntent)
                } else {
                    alarmMgr[AlarmManager.RTC_WAKEUP, time.time] = prayerIntent
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // asr_method is stored as a string; only "true", in any letter case, selects Hanafi. That
        // sets the Asr factor below to 2 instead of 1.
        val hanafi = PreferenceManager.getDefaultSharedPreferences(context).getString("asr_method", "false")?.toBoolean() as Boolean
        val calculationAngleIndex = PreferenceManager.getDefaultSharedPreferences(context).getString("calculation_method", "1")!!.toInt()
        // Values 1 to 4 pick a preset, and any other number, such as 0 or 5, falls back to the
        // 15/15 preset. A non-numeric string throws when parsed.
        val angles = when (calculationAngleIndex) {
            1 -> TwilightAngles.presetFajr18Isha17
            2 -> TwilightAngles.presetFajr19Isha17
            3 -> TwilightAngles.presetFajr20Isha18
            4 -> TwilightAngles.presetFajr18Isha18
            else -> TwilightAngles.presetFajr15Isha15
        }
        val calcParams = CalcSettings.EMPTY

        val latitude = intent.getDoubleExtra("latitude", 0.0)
        val longitude = intent.getDoubleExtra("longitude", 0.0)
        val city = intent.getStringExtra("city")

        // The offset is taken at the current instant, so daylight saving is included; for example,
        // 19800000 ms divides to 5.5 hours.
        val offset = TimeZone.getTimeZone(TimeZoneLookup.timeZoneId(latitude, longitude)).getOffset(Date().time)
        val offsetInHours = offset / 3600000.0

        val calculator = PrayerCalculator()
        val date = GregorianCalendar()
        calculator.setDate(date)

        calculator.latitude = latitude
        calculator.longitude = longitude
        calculator.elevation = 0.0
        calculator.timezoneOffset = offsetInHours
        calculator.angles = angles
        calculator.asrFactor = when (hanafi) { true -> 2; false -> 1 }
        calculator.settings = calcParams

        val times = calculator.computeTimes()

        // fajr
        schedulePrayer(context, times.fajr(), "Fajr", city!!, 1)
        // dhuhr
        schedulePrayer(context, times.dhuhr(), context.getString(R.string.zuhr), city, 2)
        // asr
        schedulePrayer(context, times.asr(), "Asr", city, 3)
        // maghrib
        schedulePrayer(context, times.maghrib(), "Maghrib", city, 4)
        // isha
        schedulePrayer(context, times.isha(), "Isha", city, 5)

        // This runs after all five calls, so the held prayer is the last past one. With deferred
        // true, its past time is set as the alarm, which AlarmManager delivers at once.
        if (deferredPrayers != null) {
            val pair = deferredPrayers!!.values.first()
            schedulePrayer(context, pair.second, deferredPrayers!!.keys.first(), city, pair.first, true)
        }
    }
}
