/*
 * Reads and writes the app's settings in the default shared preferences. Every value is stored as
 * a string, numbers included, except the location-set flag. saveLocation writes the coordinates
 * that getLocation later parses back, and isLocationSet tells a saved location apart from the
 * defaults.
 */
package app.location

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.data.location.Location2
import org.ralvevo.alhaqq.prayertimes.R

public class PrefsManager(val context: Context) {
    var prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)


    fun getTimesFormat(): String {
        return prefs.getString(context.getString(R.string.times_format_pref_key), "auto")!!
    }

    fun isAsrHanafi(): Boolean {
        // Only the string true, in any letter case, gives true; a missing key gives false.
        return prefs.getString(context.getString(R.string.asr_method_pref_key), "false")!!.toBoolean()
    }

    fun getLocation(): Location2 {
        val country = prefs.getString(context.getString(R.string.location_country_pref_key), "")!!
        val city = prefs.getString(context.getString(R.string.location_city_pref_key), "")!!
        val latitude = prefs.getString(context.getString(R.string.location_latitude_pref_key), "0.0")!!.toDouble()
        val longitude = prefs.getString(context.getString(R.string.location_longitude_pref_key), "0.0")!!.toDouble()
        val altitude = prefs.getString(context.getString(R.string.location_altitude_pref_key), "0.0")!!.toDouble()


        return Location2(country = country, city = city, latitude = latitude, longitude = longitude, altitude = altitude)
    }

    fun isLocationSet(): Boolean {
        return prefs.getBoolean(context.getString(R.string.is_location_set_pref_key), false)
    }

    fun saveLocation(country: String, city: String, latitude: Double, longitude: Double, altitude: Double) {
        val editor = prefs.edit()
        editor.putString(context.getString(R.string.location_country_pref_key), country)
        editor.putString(context.getString(R.string.location_city_pref_key), city)
        editor.putString(context.getString(R.string.location_latitude_pref_key), "" + latitude)
        editor.putString(context.getString(R.string.location_longitude_pref_key), "" + longitude)
        editor.putString(context.getString(R.string.location_altitude_pref_key), "" + altitude)


        editor.putBoolean(context.getString(R.string.is_location_set_pref_key), true)

        // All six values go out in one batch; apply updates the in-memory preferences at once and
        // writes to disk in the background.
        editor.apply()
    }

}
