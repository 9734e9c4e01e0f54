/*
 * Hosts the main screen: a three-page pager with tabs, a floating button that opens the main popup
 * menu, and a label for the current location. On Android 8.0 and later it also builds the
 * notification channel salat_times from the tone and vibration preferences. Results with request
 * code 58 go to the current-times page, which is found through the adapter's fragments map or its
 * fragment tag. That page then either requests a location or falls back to Mecca.
 */
package org.ralvevo.alhaqq.prayertimes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import app.data.location.Location2
import app.menu.MainMenuListener
import app.menu.location.CurrentTimesFragment
import app.menu.location.MonthlyTimesFragment
import app.menu.location.QiblaFragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator

class MainActivity : AppCompatActivity() {
    /**
     * Runs before onCreate and sets a process-wide AppCompat flag that lets vector drawables be
     * used inside drawable containers on platforms before API 21.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    lateinit var viewPager: ViewPager2
    lateinit var fabMenu: FloatingActionButton
    lateinit var locationView: TextView

    companion object {

        const val initialPage = 0

        @JvmStatic
        fun makkahLocation(): Location2 {
            return Location2(country = "Saudi Arabia", city = "Mecca", latitude = 21.42664, longitude = 39.82563, altitude = 300.0)
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        viewPager = findViewById(R.id.view_pager)
        // The adapter is set first because TabLayoutMediator.attach throws if the pager has no
        // adapter.
        viewPager.adapter = TabStateAdapter(this)

        TabLayoutMediator(findViewById(R.id.tabs), viewPager, DefaultTabConfig()).attach()

        fabMenu = findViewById(R.id.fab_menu)

        fabMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val popup = PopupMenu(this@MainActivity, view)
                popup.setOnMenuItemClickListener(MainMenuListener(this@MainActivity))
                popup.inflate(R.menu.main_menu)
                popup.show()
                // PopupMenu hides item icons by default; force them on through its internal helper
                try {
                    // Looks for a declared field named mPopup, reads the helper object it holds
                    // and calls its public setForceShowIcon(true). The menu is already showing at
                    // this point, and the return ends the click handler after the first match.
                    val fields = popup.javaClass.declaredFields
                    for (field in fields) {
                        if ("mPopup" == field.name) {
                            field.isAccessible = true
                            val menuPopupHelper = field.get(popup) as Any
                            val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                            val setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", Boolean::class.javaPrimitiveType
                            )
                            setForceIcons.invoke(menuPopupHelper, true)
                            return
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })

        locationView = findViewById(R.id.location)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

            val name:CharSequence = getString(R.string.notification_channel_name)
            val description = getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Notifications must be posted with the id salat_times. If a channel with this id
            // already exists, the system keeps its earlier sound and vibration, so later changes
            // to these preferences reach only a freshly created channel.
            val channel = NotificationChannel("salat_times", name, importance)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.description = description
            val ringtonePref = PreferenceManager.getDefaultSharedPreferences(this).getString("notifications_tone", "0")
            // The tone preference is a numeric string, and a non-numeric value makes toInt throw.
            // 1 picks the bundled raw tone through an android.resource URI and 2 the system
            // default notification sound. Anything else, including the default 0, gives a null
            // sound.
            val ringtoneOption = ringtonePref?.toInt()
            val ringtone : Uri?
            when (ringtoneOption) {
                1 -> ringtone = Uri.parse("android.resource://" + packageName + "/" + R.raw.notification_tone)
                2 -> ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                else -> ringtone = null
            }

            channel.setSound(ringtone, audioAttributes)
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notifications_vibration", false)) {
                channel.enableVibration(true)
                // The pattern is in milliseconds: no delay, vibrate 500, pause 1000.
                channel.vibrationPattern = longArrayOf(0, 500, 1000)
            }
            // Register the channel with the system
            val notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 58 carries the answer to the location-settings prompt; other codes are
        // ignored here.
        if (requestCode == 58) {
            // The cast requires the visible page to be page 0; with the default item id, which
            // equals the position, that page's tag is f0.
            val adapter = viewPager.adapter as TabStateAdapter
            // A page restored after the activity was recreated skips createFragment, so it is
            // found by the tag that FragmentStateAdapter gives it.
            val currentFragment = (adapter.fragments[viewPager.currentItem] ?: supportFragmentManager
                    .findFragmentByTag("f" + adapter.getItemId(viewPager.currentItem))) as CurrentTimesFragment

            if (resultCode == RESULT_OK) {
                // Location services have been turned on, request location
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.location_settings_enabled), Snackbar.LENGTH_LONG).show()
                currentFragment.requestLocation()
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.location_settings_not_enabled), Snackbar.LENGTH_LONG).show()
                // Declining falls back to Mecca; updateTimes is handed the fragment's view, so
                // that view must already exist.
                currentFragment.pendingLocation = makkahLocation()
                currentFragment.updateTimes(currentFragment.view as View)
            }


        }
    }

    fun showLocation(city: String, country: String) {
        locationView.text = "$city, $country"

    }

    /**
     * Page 0 is CurrentTimesFragment, page 1 MonthlyTimesFragment and page 2 QiblaFragment. When a page is recreated, its entry in
     * the map is replaced.
     */
    class TabStateAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * Only createFragment fills this map, so after the activity is recreated, pages restored
         * by the fragment manager are absent from it.
         */
        val fragments = HashMap<Int, Fragment>()
        override fun getItemCount(): Int {
            return 3
        }

        // Fragments are kept by position so onActivityResult can reach the current one
        override fun createFragment(position: Int): Fragment {
            // Positions 0 and 1 map to their own fragments, and every other position goes to
            // QiblaFragment; since getItemCount is 3, that means position 2.
            val fragment = when (position) { 0 -> CurrentTimesFragment(); 1 -> MonthlyTimesFragment(); else -> QiblaFragment() }
            fragments[position] = fragment
            return fragment
        }

    }

}
