/*
 * Shows the Qibla direction as a compass screen, using the saved location or Makkah's when none is
 * set. updateDirection computes the initial great-circle bearing from that location to the Kaaba.
 * It stores the bearing in qiblaBearing, writes it to the direction text, and attaches a
 * CompassRotationListener to a CompassSensor when the device reports a compass. onResume registers
 * the sensor for accelerometer and magnetometer updates, and onPause unregisters it. The screen is
 * kept on and the host's fab menu is hidden only between those two calls. The fragment observes
 * PrayerObservers from attach until destroy and recomputes the direction whenever it is notified.
 */
package app.menu.location

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.data.location.Location2
import app.location.CompassSensor
import app.location.PrayerObservers
import app.location.PrefsManager
import org.ralvevo.alhaqq.prayertimes.MainActivity
import org.ralvevo.alhaqq.prayertimes.R
import org.ralvevo.alhaqq.prayertimes.SettingsActivity
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class QiblaFragment : Fragment(), PrayerObservers.PrayerObserver {

    lateinit var compassView: ImageView
    lateinit var qiblaIndicatorView: ImageView
    var azimuthView: TextView? = null
    private lateinit var sharedPreferencesStrategist: PrefsManager

    private var compassSensor: CompassSensor? = null

    /**
     * Heading in degrees from the latest sensor callback, which CompassRotationListener uses as
     * the start angle of its next rotation.
     */
    var lastAzimuth = 0f
    /**
     * Bearing to the Kaaba in degrees, normalized by updateDirection to at least 0 and below 360,
     * and 0 until that runs.
     */
    var qiblaBearing = 0.0
    /**
     * Kept so onChanged can rerun updateDirection against the inflated layout; it is null before
     * onCreateView.
     */
    private var rootView: View? = null

    private lateinit var location: Location2

    override fun onAttach(context: Context) {
        super.onAttach(context)
        sharedPreferencesStrategist = PrefsManager(context)
        // Registered here and removed in onDestroy, so notifications can arrive before a view
        // exists; onChanged ignores them while rootView is null.
        PrayerObservers.addObserver(this)
    }

    class LocationSettingsClickListener(private val anchor: View,
                                        private val fragment: QiblaFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            // Navigate to settings
            fragment.startActivity(Intent(anchor.context, SettingsActivity::class.java))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_qibla_strategist, container, false)
        rootView = view
        qiblaIndicatorView = view.findViewById(R.id.qibla_indicator)
        qiblaIndicatorView.visibility = View.INVISIBLE

        qiblaIndicatorView.visibility = View.GONE

        compassView = view.findViewById(R.id.compass)
        azimuthView = view.findViewById(R.id.azimuth)

        view.findViewById<ImageButton>(R.id.location_settings).setOnClickListener(
                LocationSettingsClickListener(view, this))

        updateDirection(view)

        return view
    }

    fun updateDirection(view: View) {
        location = if (sharedPreferencesStrategist.isLocationSet())
            sharedPreferencesStrategist.getLocation()
        else MainActivity.makkahLocation()

        // The cast requires MainActivity as host and throws ClassCastException under any other
        // activity.
        val activity = activity as MainActivity

        activity.showLocation(location.city, location.country)

        // Calculate qibla bearing
        val latitude = location.latitude
        val longitude = location.longitude

        val kaabaLat = 21.422487
        val kaabaLong = 39.826206

        val kaabaLatRad = Math.toRadians(kaabaLat)
        val latitudeRad = Math.toRadians(latitude)
        // Longitude difference from the user to the Kaaba in radians, positive when the Kaaba lies
        // to the east.
        val long = Math.toRadians(kaabaLong - longitude)

        val a = sin(long) * cos(kaabaLatRad)
        val b = cos(latitudeRad) * sin(kaabaLatRad) - sin(latitudeRad) * cos(kaabaLatRad) * cos(long)
        // atan2 of these terms gives the initial bearing in degrees, measured clockwise from
        // north, in the range -180 to 180.
        val qibla = Math.toDegrees(atan2(a, b))

        // Adding 360 before the remainder maps negative results into range: a raw -45 becomes 315,
        // and 45 becomes 405 % 360 = 45.
        qiblaBearing = (qibla + 360) % 360

        val hasCompass = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) as Boolean
        if (hasCompass) {
            // An existing sensor is reused, so repeated calls from onChanged create no second one;
            // only its listener is replaced.
            compassSensor = compassSensor ?: CompassSensor(context as Context)
            compassSensor!!.listener = CompassRotationListener(this)
        } else {
            Toast.makeText(activity, activity.getString(R.string.compass_undetected), Toast.LENGTH_SHORT).show()
        }

        // String.format follows the default locale, so a decimal comma is turned into a point, for
        // example 292,54 becomes 292.54.
        view.findViewById<TextView>(R.id.direction).text =
                qiblaBearing.toDirectionString(getString(R.string.north)).replace(',', '.')
    }

    override fun onChanged() {
        rootView?.apply {
            updateDirection(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        PrayerObservers.removeObserver(this)
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).fabMenu.visibility = View.VISIBLE
        compassSensor?.let {
            // Sensor updates stop here and resume in onResume, so headings reach the listener only
            // while the fragment is resumed.
            it.sensorManager?.unregisterListener(it)
        }
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        compassSensor?.let {
            it.sensorManager?.registerListener(it, it.accelerometer,
                    SensorManager.SENSOR_DELAY_GAME)
            it.sensorManager?.registerListener(it, it.magnetometer,
                    SensorManager.SENSOR_DELAY_GAME)
        }
        (activity as MainActivity).fabMenu.visibility = View.GONE
        // Keeps the host window's screen on so the compass stays readable while this fragment is
        // shown.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

/**
 * Two decimals, for example 292.5412 gives "292.54° " followed by the north label.
 */
private fun Double.toDirectionString(north: String): String {
    return String.format("%.2f", this) + "° " + north
}
