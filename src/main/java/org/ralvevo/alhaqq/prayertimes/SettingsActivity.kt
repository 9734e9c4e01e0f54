/*
 * Hosts the settings screens: the root SettingsFragment is placed in the R.id.settings container,
 * and tapping a preference that names a fragment opens that sub-screen in the same container,
 * added to the back stack. The root screen's notification switch schedules or cancels a daily
 * alarm for DailyPrayersReceiver, built from the saved location. The location sub-screen shows the
 * add button, receives the insertion dialog's dismissal, and marks a pending location change
 * before popping back. SettingsFragment.onResume then reschedules the alarms if notifications are
 * on. Back and Up both go through popBackStackOrRun, so they leave a sub-screen before leaving the
 * activity.
 */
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

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.TwoStatePreference

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

import app.data.location.Location2
import app.qibla.prayer.times.data.LocationDao
import app.location.PrefsManager
import app.menu.location.LocationInsertionDialog
import app.ui.location.LocationLoadTask
import org.ralvevo.alhaqq.prayertimes.db.PrayerTimesDatabase
import org.ralvevo.alhaqq.prayertimes.ui.notifications.BootReceiver
import org.ralvevo.alhaqq.prayertimes.ui.notifications.DailyPrayersReceiver
import org.ralvevo.alhaqq.prayertimes.ui.notifications.PrayerTimeNotificationReceiver
import org.ralvevo.alhaqq.prayertimes.ui.preference.LocationPreference

class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Add-location button; made visible while LocationPreferenceFragment is resumed and hidden
     * when it pauses.
     */
    lateinit var fab: FloatingActionButton
    lateinit var dao: LocationDao
    /**
     * Set in onPreferenceStartFragment when the location sub-screen opens, then handed to
     * LocationInsertionDialog when the button is clicked.
     */
    lateinit var locationDialogListener: LocationInsertionDialog.DismissListener
    /**
     * Set by the location sub-screen when the location changes; read and then cleared by
     * SettingsFragment.onResume.
     */
    var locationPending = false

    override fun onPreferenceStartFragment(
        caller: PreferenceFragmentCompat,
        pref: Preference
    ): Boolean {
        // Instantiate the new Fragment
        val args = pref.extras
        // The title extra is lowercased and then capitalized, so "LOCATION" becomes "Location" in
        // the action bar.
        if (args.containsKey("title")) {
            supportActionBar?.let {
                it.title = "${args.getString("title")}".toLowerCase(Locale.ROOT).capitalize(Locale.ROOT)
            }
        }
        // Creates the fragment whose class name the preference declares, using the activity's
        // class loader.
        val f = supportFragmentManager.fragmentFactory.instantiate(
            classLoader,
            pref.fragment
        )
        f.setTargetFragment(caller, 0)
        // The most recently opened location sub-screen replaces any earlier listener.
        if (f is LocationPreferenceFragment) {
            locationDialogListener = f
        }
        // Replace the existing Fragment with the new Fragment
        supportFragmentManager.beginTransaction().replace(
            R.id.settings,
            f
        ).addToBackStack(null)
            .commit()
        // Returning true tells the preference library that this activity handled the navigation.
        return true
    }

    class LocationPreferenceFragment: PreferenceFragmentCompat(), LocationInsertionDialog.DismissListener {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.location_preference, rootKey)
            // When a new location is picked, the activity is flagged and the back stack is popped
            // so the root screen resumes and reschedules; with an empty back stack the activity
            // finishes instead.
            val settings = findPreference<LocationPreference>("current_location")
            settings?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                val settingsActivity = activity as SettingsActivity
                settingsActivity.locationPending = true
                settingsActivity.popBackStackOrRun { settingsActivity.finish() }
                // Returning true lets the preference store the new value.
                true
            }
        }

        /**
         * Any divider passed in is replaced with null, so this screen draws no dividers.
         */
        override fun setDivider(divider: Drawable?) {
            super.setDivider(null)
        }

        override fun onPause() {
            super.onPause()
            (activity as SettingsActivity).fab.visibility = View.GONE
        }

        override fun onResume() {
            super.onResume()
            (activity as SettingsActivity).fab.visibility = View.VISIBLE
        }

        /**
         * Reloads the location preference on a new single-thread executor; shutdown only stops new
         * tasks, so the queued LocationLoadTask still runs and the thread then exits.
         */
        override fun onDismiss() {
            val settings = findPreference<LocationPreference>("current_location")
            settings?.let { Executors.newSingleThreadExecutor().apply { execute(LocationLoadTask(settings)) }.shutdown() }
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    class CalculationsPreferenceFragment: PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.calculations_preference, rootKey)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    class GeneralPreferenceFragment: PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.general_preference, rootKey)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        companion object {
            const val ZERO_CODE = 0
        }
        lateinit var alarmManager: AlarmManager
        lateinit var notificationIntent: PendingIntent
        lateinit var location: Location2
        lateinit var sharedPreferencesStrategist: PrefsManager

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The AlarmManager is fetched once here and used by both cancelNotifications and
            // scheduleNotifications.
            alarmManager = activity?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            sharedPreferencesStrategist = PrefsManager(context as Context)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            val notifications = findPreference<SwitchPreferenceCompat>("notifications")
            // The switch's new value is a Boolean; each branch returns its toast so that a single
            // show() call covers both cases.
            notifications?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                (if (newValue as Boolean) {
                    scheduleNotifications()
                    Toast.makeText(context, getString(R.string.notifications_enabled), Toast.LENGTH_SHORT)
                }
                else {
                    cancelNotifications()
                    Toast.makeText(context, getString(R.string.notifications_disabled), Toast.LENGTH_SHORT)
                }).show()
                // Returning true persists the switch's new state.
                true
            }
            // Notification channels only exist from Android 8.0, so the shortcut to the system
            // channel settings is wired only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelSettings = findPreference<Preference>("notification_channel_settings")
                channelSettings?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Opens the system settings page for this package's "salat_times" notification
                    // channel.
                    Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, context?.packageName)
                        putExtra(Settings.EXTRA_CHANNEL_ID, "salat_times")
                    }.let {
                        startActivity(it)
                    }
                    true
                }
            }
        }

        override fun onResume() {
            super.onResume()

            // Makkah is used whenever no location has been saved.
            location = if (sharedPreferencesStrategist.isLocationSet()) {
                sharedPreferencesStrategist.getLocation()
            } else
                MainActivity.makkahLocation()

            // The intent is rebuilt on every resume. Because request code 454 is reused with
            // FLAG_UPDATE_CURRENT, the existing PendingIntent picks up the current coordinates and
            // city.
            val intent = Intent(activity, DailyPrayersReceiver::class.java).apply {
                putExtra("latitude", location.latitude)
                putExtra("longitude", location.longitude)
                putExtra("city", location.city)
            }
            notificationIntent = PendingIntent.getBroadcast(activity, 454, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // Shows the location as "city - country".
            findPreference<Preference>("location_menu")?.run {
                summary = (StringBuilder()
                    .append(location.city)
                    .append(" - ")
                    .append(location.country)
                    .toString())
            }
            val container = activity as SettingsActivity
            // After a location change, alarms are rebuilt only when the switch is on; the cancel
            // comes first so the repeating alarm is reset with the updated intent.
            if (container.locationPending) {
                val notifications: TwoStatePreference? = findPreference<SwitchPreferenceCompat>("notifications")
                if (notifications?.isChecked!!) {
                    cancelNotifications()
                    scheduleNotifications()
                }
            }
            // The flag is cleared on every resume so a later resume does not reschedule again.
            container.locationPending = false
        }

        /**
         * Cancels the daily alarm, then the per-prayer alarms under request codes 1 through 5.
         * These match only if they were created with the same request codes and receiver. It then
         * disables BootReceiver.
         */
        fun cancelNotifications() {
            alarmManager.cancel(notificationIntent)
            for (prayer in 1..5) {
                alarmManager.cancel(
                    PendingIntent.getBroadcast(
                        context,
                        prayer,
                        Intent(
                            context,
                            PrayerTimeNotificationReceiver::class.java
                        ),
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            }
            context?.packageManager?.setComponentEnabledSetting(
                ComponentName(context as Context, BootReceiver::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        /**
         * The calendar keeps today's date and the current seconds but sets the time to 00:10. At
         * 14:30:25 the first trigger is today at 00:10:25, which has already passed, so
         * AlarmManager fires it right away and then once a day. RTC alarms do not wake a sleeping
         * device.
         */
        fun scheduleNotifications() {
            val calendar = Calendar.getInstance().apply {
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 10)
            }
            alarmManager.setRepeating(
                AlarmManager.RTC,
                calendar.timeInMillis,
                DateUtils.DAY_IN_MILLIS, notificationIntent
            )
            // Enable BootReceiver.
            context?.packageManager?.setComponentEnabledSetting(
                ComponentName(context as Context, BootReceiver::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    companion object {
        const val initialValue = 0
    }

    /**
     * The DAO comes from the database singleton and is passed to every LocationInsertionDialog the
     * button opens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        dao = PrayerTimesDatabase.getInstance(this).locationDao()
        // The root screen is placed in the same container that sub-screens later replace.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.settings,
                SettingsFragment()
            )
            .commit()
        supportActionBar?.let {
            with (it) {
                setDisplayHomeAsUpEnabled(true)
            }
        }
        fab = findViewById(R.id.fab_add)
        // The dialog uses locationDialogListener, which is set once the location sub-screen has
        // been opened.
        fab.setOnClickListener {
            LocationInsertionDialog(dao, locationDialogListener)
                .show(
                    supportFragmentManager,
                    "LOCATION_INSERTION_DIALOG"
                )
        }
    }

    /**
     * If a sub-screen is on the back stack, restores the root title and pops it; otherwise runs
     * fallback. From the location sub-screen, Back returns to the root screen, and a second Back
     * then runs the fallback.
     */
    fun popBackStackOrRun(fallback: () -> Unit) {
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            supportActionBar?.let {
                it.title = getString(R.string.title_activity_settings)
            }
            fm.popBackStack()
        } else
            fallback.invoke()
    }

    override fun onBackPressed() {
        // With no sub-screen open, the press falls through to the normal back dispatching.
        popBackStackOrRun { onBackPressedDispatcher.onBackPressed() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The action bar's Up arrow behaves like Back, but closes the activity from the
                // root screen.
                popBackStackOrRun { finish() }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
