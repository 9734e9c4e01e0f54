package org.ralvevo.alhaqq.prayertimes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.TwoStatePreference

import c.b.c.j
import c.b.c.w
import c.k.b.a_2
import c.p.f_2

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

import app.data.location.Location2
import app.data.location.LocationDao
import app.location.PrefsManager
import app.menu.location.LocationInsertionDialog
import app.ui.location.LocationLoadTask
import org.ralvevo.alhaqq.prayertimes.db.PrayerTimesDatabase
import org.ralvevo.alhaqq.prayertimes.ui.notifications.BootReceiver
import org.ralvevo.alhaqq.prayertimes.ui.notifications.DailyPrayersReceiver
import org.ralvevo.alhaqq.prayertimes.ui.notifications.PrayerTimeNotificationReceiver
import org.ralvevo.alhaqq.prayertimes.ui.preference.LocationPreference

class SettingsActivity : j(), f_2.e_2 {
    lateinit var fab: FloatingActionButton
    lateinit var dao: LocationDao
    lateinit var locationDialogListener: LocationInsertionDialog.DismissListener
    /**
     * Set when a location is chosen and read once by SettingsFragment, then reset.
     */
    var locationPending = false

    override fun f(
        caller: f_2,
        pref: Preference
    ): Boolean {
        // Instantiate the new Fragment
        val args = pref.d()
        if (args.containsKey("title")) {
            // An argument such as "LOCATION" becomes the title "Location".
            s()?.let {
                (it as w).e.setTitle("${args.getString("title")}".toLowerCase(Locale.ROOT).capitalize(Locale.ROOT))
            }
        }
        val f = n().L().a(
            classLoader,
            pref.o
        )
        f.A0(caller, 0)
        if (f is LocationPreferenceFragment) {
            // The add button's dialog reports to this listener, so it must be assigned before the
            // button is used.
            locationDialogListener = f
        }
        // Replace the existing Fragment with the new Fragment
        a_2(n()).g(
            R.id.settings,
            f
        ).c(null)
            .d()
        return true
    }

    class LocationPreferenceFragment: f_2(), LocationInsertionDialog.DismissListener {

        override fun C0(savedInstanceState: Bundle?, rootKey: String?) {
            F0(R.xml.location_preference, rootKey)
            val settings = c("current_location") as LocationPreference?
            settings?.f = Preference.d_2 { _, _ ->
                val settingsActivity = l() as SettingsActivity
                settingsActivity.locationPending = true
                // After a location is chosen, the screen goes back one level, or the activity
                // closes when there is nothing to go back to.
                settingsActivity.popBackStackOrRun { settingsActivity.finish() }
                true
            }
        }

        override fun E0(divider: Drawable?) {
            // Passes null to the parent whatever divider is given.
            super.E0(null)
        }

        override fun b0() {
            C = true
            (l() as SettingsActivity).fab.visibility = View.GONE
        }

        override fun f0() {
            C = true
            (l() as SettingsActivity).fab.visibility = View.VISIBLE
        }

        override fun onDismiss() {
            val settings = c("current_location") as LocationPreference?
            settings?.let { Executors.newSingleThreadExecutor().execute(LocationLoadTask(settings)) }
        }

        override fun U() {
            super.U()
        }
    }

    class CalculationsPreferenceFragment: f_2() {

        override fun C0(savedInstanceState: Bundle?, rootKey: String?) {
            F0(R.xml.calculations_preference, rootKey)
        }

        override fun U() {
            super.U()
        }
    }

    class GeneralPreferenceFragment: f_2() {

        override fun C0(savedInstanceState: Bundle?, rootKey: String?) {
            F0(R.xml.general_preference, rootKey)
        }

        override fun U() {
            super.U()
        }
    }

    class SettingsFragment : f_2() {
        companion object {
            const val ZERO_CODE = 0
        }
        lateinit var alarmManager: AlarmManager
        lateinit var notificationIntent: PendingIntent
        lateinit var location: Location2
        lateinit var sharedPreferencesStrategist: PrefsManager

        override fun P(savedInstanceState: Bundle?) {
            super.P(savedInstanceState)
            alarmManager = l()?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            sharedPreferencesStrategist = PrefsManager(o() as Context)
        }

        override fun C0(savedInstanceState: Bundle?, rootKey: String?) {
            F0(R.xml.root_preferences, rootKey)
            val notifications = c("notifications") as SwitchPreferenceCompat?
            notifications?.f = Preference.d_2 { _, newValue ->
                (if (newValue as Boolean) {
                    scheduleNotifications()
                    Toast.makeText(o(), C(R.string.notifications_enabled), Toast.LENGTH_SHORT)
                }
                else {
                    cancelNotifications()
                    Toast.makeText(o(), C(R.string.notifications_disabled), Toast.LENGTH_SHORT)
                }).show()
                true
            }
            // Notification channels exist only from API 26, so the channel settings link is wired
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelSettings = c("notification_channel_settings") as Preference?
                channelSettings?.g = Preference.e_2 {
                    Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, o()?.packageName)
                        // This must equal the id the notification channel was created with, or the
                        // system screen cannot find it.
                        putExtra(Settings.EXTRA_CHANNEL_ID, "salat_times")
                    }.let {
                        B0(it)
                    }
                    true
                }
            }
        }

        override fun f0() {
            C = true

            // Falls back to Makkah when no location has been saved.
            location = if (sharedPreferencesStrategist.isLocationSet()) {
                sharedPreferencesStrategist.getLocation()
            } else
                MainActivity.makkahLocation()

            val intent = Intent(l(), DailyPrayersReceiver::class.java).apply {
                putExtra("latitude", location.latitude)
                putExtra("longitude", location.longitude)
                putExtra("city", location.city)
            }
            // FLAG_UPDATE_CURRENT swaps the extras of any existing PendingIntent with request code
            // 454 for this receiver, so an alarm already set delivers the newly chosen coordinates
            // without being set again.
            notificationIntent = PendingIntent.getBroadcast(l(), 454, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            (c("location_menu") as Preference?)?.run {
                H(StringBuilder()
                    .append(location.city)
                    .append(" - ")
                    .append(location.country)
                    .toString())
            }
            val container = l() as SettingsActivity
            // A location picked in LocationPreferenceFragment only reaches the alarms here. Active
            // notifications are cancelled and scheduled again from the freshly built
            // notificationIntent.
            if (container.locationPending) {
                val notifications: TwoStatePreference? = c("notifications") as SwitchPreferenceCompat?
                if (notifications?.O!!) {
                    cancelNotifications()
                    scheduleNotifications()
                }
            }
            // The flag is cleared on every pass so later returns to this screen do not reschedule.
            container.locationPending = false
        }

        fun cancelNotifications() {
            alarmManager.cancel(notificationIntent)
            // PendingIntent matching ignores extras, so a bare intent with request codes 1 to 5
            // and the same receiver class matches those alarms.
            for (prayer in 1..5) {
                alarmManager.cancel(
                    PendingIntent.getBroadcast(
                        o(),
                        prayer,
                        Intent(
                            o(),
                            PrayerTimeNotificationReceiver::class.java
                        ),
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            }
            // The BootReceiver is disabled so a reboot does not reschedule alarms the user turned
            // off. DONT_KILL_APP keeps the running process alive.
            o()?.packageManager?.setComponentEnabledSetting(
                ComponentName(o() as Context, BootReceiver::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        fun scheduleNotifications() {
            // Sets today's date at 00:10, keeping the current seconds and milliseconds. Called at
            // 14:37:22, this gives today 00:10:22, which has already passed, so the alarm fires
            // straight away and then about every 86,400,000 ms.
            val calendar = Calendar.getInstance().apply {
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 10)
            }
            // RTC does not wake a sleeping device. From API 19 on, repeating alarms are inexact,
            // so delivery may drift from 00:10.
            alarmManager.setRepeating(
                AlarmManager.RTC,
                calendar.timeInMillis,
                DateUtils.DAY_IN_MILLIS, notificationIntent
            )
            // Enable BootReceiver.
            o()?.packageManager?.setComponentEnabledSetting(
                ComponentName(o() as Context, BootReceiver::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        override fun U() {
            super.U()
        }
    }

    companion object {
        const val initialValue = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        dao = PrayerTimesDatabase.getInstance(this).locationDao()
        a_2(n())
            .g(
                R.id.settings,
                SettingsFragment()
            )
            .d()
        s()?.let {
            with (it) {
                c(true)
            }
        }
        fab = findViewById(R.id.fab_add)
        fab.setOnClickListener {
            LocationInsertionDialog(dao, locationDialogListener)
                .F0(
                    n(),
                    "LOCATION_INSERTION_DIALOG"
                )
        }
    }

    fun popBackStackOrRun(fallback: () -> Unit) {
        val fm = n()
        if (fm.J() > 0) {
            // The title is restored because opening a sub-screen replaces it with that screen's
            // title.
            s()?.let {
                (it as w).e.setTitle(getString(R.string.title_activity_settings))
            }
            fm.z(fm.g(
                null,
                -1,
                0
            ), false)
        } else
            fallback.invoke()
    }

    override fun onBackPressed() {
        popBackStackOrRun { f.a() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                popBackStackOrRun { finish() }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
