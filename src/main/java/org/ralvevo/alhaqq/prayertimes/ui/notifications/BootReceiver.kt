/*
 * Re-creates the daily prayer-time alarm when the device finishes booting, but only if the
 * "notifications" preference is on. It sends the saved location, or MainActivity.makkahLocation()
 * when none is set, as extras to DailyPrayersReceiver. It registers that broadcast to repeat once
 * a day.
 */
package org.ralvevo.alhaqq.prayertimes.ui.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import app.location.PrefsManager
import java.util.Calendar
import org.ralvevo.alhaqq.prayertimes.MainActivity

/**
 * BootReceiver schedules notifications to remind about prayer times.
 *
 * This receiver is executed when a user turns on their device
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.intent.action.BOOT_COMPLETED" && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications", false)) {
            val prefsManager: PrefsManager = PrefsManager(context)
            val location = if (prefsManager.isLocationSet()) prefsManager.getLocation() else MainActivity.makkahLocation()

            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, DailyPrayersReceiver::class.java)
            intent.putExtra("latitude", location.latitude)
            intent.putExtra("longitude", location.longitude)
            intent.putExtra("city", location.city)
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later
            // boot replaces its extras rather than adding a second alarm.
            val prayerIntent = PendingIntent.getBroadcast(context, 454, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val currentCalendar = Calendar.getInstance()
            currentCalendar.timeInMillis = System.currentTimeMillis()
            currentCalendar[Calendar.HOUR_OF_DAY] = 0
            // Only hour and minute are reset, so the first trigger is 00:10 today, with seconds
            // and milliseconds kept. That time has normally already passed at boot, and
            // AlarmManager then delivers the first broadcast right away.
            currentCalendar[Calendar.MINUTE] = 10

            am.setRepeating(AlarmManager.RTC, currentCalendar.timeInMillis, AlarmManager.INTERVAL_DAY, prayerIntent)
        }
    }
}
