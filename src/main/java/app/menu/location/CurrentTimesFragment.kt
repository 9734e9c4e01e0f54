/*
 * Shows one day's prayer times for a location, with Gregorian and Hijri dates and a countdown to
 * the next prayer. updateTimes is the entry point. If no location is saved and pendingLocation is
 * null, it asks for location permission (request code 34) or calls requestLocation.
 * requestLocation gets a single fix through LocationManager, or falls back to a Play services
 * settings check. LocationUpdateListener saves that fix and calls updateTimes again. Once a
 * location exists, updateTimes builds a PrayerTimes from preferences and bindTimes fills the list
 * and dates, after which refreshTask reruns updateNextPrayer every 60 s on the main handler. The
 * shared date field is shifted by DateStepClickListener and reset to today by onChanged.
 */
package app.menu.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.calendar.HijriCalendar
import app.data.location.Location2
import app.location.PrayerObservers
import app.location.PrayerTimes
import app.location.PrefsManager
import app.prayer.PrayerCalculator
import app.prayer.TwilightAngles

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.roundToInt

import org.ralvevo.alhaqq.prayertimes.MainActivity
import org.ralvevo.alhaqq.prayertimes.R

class CurrentTimesFragment : Fragment(), PrayerObservers.PrayerObserver {

    var rootView: View? = null
    /**
     * Fallback location used when nothing is saved; once non-null, updateTimes takes the
     * calculation branch instead of asking for permission or a fix.
     */
    var pendingLocation: Location2? = null

    /**
     * Screen width in dp, computed in onAttach; below 360 the view holders shrink column weights
     * and text sizes.
     */
    private var widthDp = 0

    /**
     * The displayed day; DateStepClickListener mutates this instance in place and onChanged
     * replaces it with the current time.
     */
    var date = GregorianCalendar()
    private lateinit var mainHandler: Handler
    /**
     * Null until updateTimes reaches its calculation branch; bindTimes and updateNextPrayer unwrap
     * it with !!, so neither may run before that.
     */
    private var calculator: PrayerTimes? = null
    private lateinit var prayerTimesView: RecyclerView
    private lateinit var currentTimesAdapter: PrayerTimesAdapter
    /**
     * Countdown text built by updateNextPrayer and read by the adapter when it binds the
     * highlighted row.
     */
    private lateinit var remainingTime: String
    private lateinit var nextPrayerRemainingTime: PrayerTimes.NextPrayerRemainingTime
    private lateinit var sharedPreferencesStrategist: PrefsManager
    /**
     * Set in updateTimes before any adapter exists; TimeViewHolder reads it in init to pick the
     * narrow-screen layout.
     */
    private lateinit var timesFormatPattern: String
    var location: Location2? = null
    private lateinit var locationManager: LocationManager
    private var gpsEnabled = false
    private var networkEnabled = false

    private lateinit var locale: Locale

    /**
     * Reposts itself after each run, so one post starts a chain that ticks every 60 s until onStop
     * or bindTimes removes it.
     */
    private val refreshTask = object : Runnable {
        @SuppressLint("NotifyDataSetChanged")
        override fun run() {
            updateNextPrayer()
            currentTimesAdapter.notifyDataSetChanged()
            mainHandler.postDelayed(this, 60_000L)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val configuration = Configuration(resources.configuration)
        // The French locale is used only when the first configured locale's language is "fr", for
        // example "fr-CA"; "de" or "ar" fall back to English.
        val language = ConfigurationCompat.getLocales(configuration)[0]!!.language.take(2)
        locale = if (language == "fr") Locale.FRENCH else Locale.ENGLISH
        sharedPreferencesStrategist = PrefsManager(context)
        val metrics = DisplayMetrics()
        (activity?.applicationContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getMetrics(metrics)
        // Example: 1080 px at density 3.0 gives 360 dp, which is not treated as narrow; 720 px at
        // 2.0 also gives 360.
        widthDp = (metrics.widthPixels / metrics.density).roundToInt()
        mainHandler = Handler(Looper.getMainLooper())
        // Registered here and removed in onDestroy; a notification reaches onChanged, which
        // recalculates for today.
        PrayerObservers.addObserver(this)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Stops the minute ticks while hidden; onResume calls updateTimes, which restarts them
        // through bindTimes once a location is known.
        mainHandler.removeCallbacks(refreshTask)
    }

    override fun onDestroy() {
        super.onDestroy()
        PrayerObservers.removeObserver(this)
    }

    override fun onResume() {
        super.onResume()
        // rootView is null until onCreateView has run, so a resume before that does nothing.
        rootView?.let { updateTimes(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_current_times, container, false)
        rootView = view

        prayerTimesView = view.findViewById<RecyclerView>(R.id.prayer_times).apply {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
        }

        with(view.findViewById<ImageButton>(R.id.next_date)) {
            // Type 0 moves one day forward and type 1 moves one day back; both rebind this same
            // view.
            setOnClickListener(DateStepClickListener(0, view, this@CurrentTimesFragment))
        }
        with(view.findViewById<ImageButton>(R.id.prev_date)) {
            setOnClickListener(DateStepClickListener(1, view, this@CurrentTimesFragment))
        }

        return view
    }

    /**
     * Recomputes times for the displayed date, rebuilds the six-row adapter, and writes both date
     * labels. It then refreshes the countdown and restarts the minute timer; it requires
     * calculator to be non-null.
     */
    fun bindTimes(view: View) {
        val calculator = this.calculator!!

        calculator.timeCalculator.setDate(date)
        // c.times now holds the displayed day's times, and updateNextPrayer passes these same
        // times to nextPrayer.
        calculator.times = calculator.timeCalculator.computeTimes()

        // The rows come in a fixed order of six; updateNextPrayer checks for this count before
        // appending a seventh row.
        currentTimesAdapter = PrayerTimesAdapter(mutableListOf(
            "Fajr" to calculator.timeFormat.format(calculator.times!!.fajr()),
            "Shurooq" to calculator.timeFormat.format(calculator.times!!.timeAt(1)),
            calculator.zuhrLabel to calculator.timeFormat.format(calculator.times!!.dhuhr()),
            "Asr" to calculator.timeFormat.format(calculator.times!!.asr()),
            "Maghrib" to calculator.timeFormat.format(calculator.times!!.maghrib()),
            "Isha" to calculator.timeFormat.format(calculator.times!!.isha())
        ))

        currentTimesAdapter.let {
            prayerTimesView.adapter = it
        }

        val today = SimpleDateFormat(
            "EEEE, dd MMMM yyyy",
            locale
        ).format(date.time)

        with(view.findViewById<TextView>(R.id.gregorian_date)) {
            text = today
        }

        // Hijri date
        run {
            val hijri = HijriCalendar.toHijri(date)
            // Month names come from the calculator; the day and year are the numeric fields of the
            // Hijri conversion.
            val hijriLabel = "${hijri.day} ${this.calculator?.monthName(hijri.month)} ${hijri.year}"
            with(view.findViewById<TextView>(R.id.hijri_date)) {
                text = hijriLabel
            }
        }

        updateNextPrayer()

        // Removing before posting keeps repeated binds from stacking several parallel refresh
        // chains.
        mainHandler.removeCallbacks(refreshTask)
        mainHandler.postDelayed(refreshTask, 60_000L)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun updateNextPrayer() {

        val c = calculator!!

        c.nextPrayerDate = GregorianCalendar()

        if (c.times == null) {

            val cal = c.timeCalculator

            cal.setDate(GregorianCalendar())

            c.times = cal.computeTimes()
        }

        val next = c.nextPrayer(c.times!!)

        val remainingMillis = next.second.time - Date().time
        // abs makes an instant already in the past also give a positive count; the conversion
        // truncates, so 95.9 minutes counts as 95.
        val minutes = TimeUnit.MINUTES.convert(abs(remainingMillis), TimeUnit.MILLISECONDS)

        val selectedDayFormat =
            SimpleDateFormat("yyyy/MM/dd", Locale.ROOT)
        // False when the next prayer falls on another calendar day, as with the next day's Fajr
        // after Isha.
        val isTodayForUi = selectedDayFormat.format(Date()) ==
                selectedDayFormat.format(next.second)


        val hours    = minutes / 60
        // Example: 95 minutes gives 1 hour and 35 minutes.
        val mins    = minutes % 60

        // The shown time is 60 000 ms earlier than the instant nextPrayer returned.
        val s = PrayerTimes.NextPrayerRemainingTime(
            next.first,
            c.timeFormat.format(Date(next.second.time - 1000 * 60)),
            hours,
            mins,
            isTodayForUi
        )

        // Appends the next day's Fajr as a seventh row only while today is shown and the list
        // still has six rows; the count check stops each minute tick from appending it again.
        if (s.prayerName == "Fajr"
            && !s.isToday
            && isTodayDisplayed()
            && currentTimesAdapter.itemCount == 6
        ) {

            currentTimesAdapter.items.add(
                s.prayerName to s.prayerTime
            )

            currentTimesAdapter.notifyDataSetChanged()
        }

        val hoursInt = s.hours.toInt()
        val minutesInt = s.minutes.toInt()

        remainingTime = when {
            // Both parts zero gives the "now" string; otherwise the next_prayer_in prefix is
            // followed by plural text.
            hoursInt == 0 && minutesInt == 0 ->
                resources.getString(R.string.now)
            else -> {

                val minutesText = resources.getQuantityString(
                    R.plurals.next_prayer_remaining_minutes,
                    minutesInt,
                    minutesInt
                )

                // Example: 1 h 35 min gives the prefix plus the hours text plus the minutes text;
                // 2 h 0 min gives only the hours text; 0 h 7 min gives only the minutes text.
                val text = resources.getString(R.string.next_prayer_in) +
                        " " +
                        if (hoursInt == 0) {
                            minutesText
                        } else {

                            val hoursText = resources.getQuantityString(
                                R.plurals.next_prayer_remaining_hours,
                                hoursInt,
                                hoursInt
                            )

                            if (minutesInt == 0)
                                hoursText
                            else
                                "$hoursText $minutesText"
                        }

                text
            }
        }

        // onBindViewHolder compares row labels against this value's prayerName.
        nextPrayerRemainingTime = s
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // Matches the code passed to requestPermissions in updateTimes; an empty result array does
        // nothing, and only the first result is checked.
        if (requestCode == 34) {
            if (grantResults.isNotEmpty()) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_DENIED -> {
                        // On denial the location falls back to MainActivity.makkahLocation(). Setting
                        // pendingLocation makes updateTimes take the calculation branch instead of
                        // asking for permission again.
                        pendingLocation = MainActivity.makkahLocation()

                        updateTimes(rootView!!)

                        val snack = Snackbar.make(
                            activity?.findViewById<View>(android.R.id.content) as View,
                            getString(R.string.location_permissions_needed),
                            Snackbar.LENGTH_LONG
                        )

                        snack.show()
                    }

                    // With permission granted, go straight to fetching a fix; updateTimes is
                    // called again from the listener.
                    PackageManager.PERMISSION_GRANTED -> requestLocation()
                }
            }
        }
    }

    /**
     * Receives the single fix from requestLocation, stores it through PrefsManager with any city
     * and country the geocoder found, and reruns updateTimes.
     */
    private inner class LocationUpdateListener : LocationListener {

        override fun onLocationChanged(location: Location) {
            // Any geocoder failure, including a null or empty result list, leaves address null.
            // The fix is then saved without a city or country name.
            var address: Address? = null
            try {
                address = Geocoder(
                    requireContext().applicationContext,
                    Locale.getDefault()
                ).getFromLocation(location.latitude, location.longitude, 1)!![0]
            } catch (e: Exception) {
            }

            // Empty strings stand in for the country and city when geocoding gave no address.
            sharedPreferencesStrategist.saveLocation(
                address?.countryName ?: "", address?.locality ?: "",
                location.latitude, location.longitude, location.altitude
            )
            rootView?.let { updateTimes(it) }
        }

        /**
         * The provider callbacks are left empty; only the location fix is used.
         */
        override fun onProviderDisabled(provider: String) {

        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        override fun onProviderEnabled(provider: String) {

        }
    }

    /**
     * Compares the displayed date and now as yyyy/MM/dd strings; Locale.ROOT keeps the digits and
     * format the same under any user locale.
     */
    private fun isTodayDisplayed(): Boolean {

        val sdf = SimpleDateFormat(
            "yyyy/MM/dd",
            Locale.ROOT
        )

        return sdf.format(date.time) == sdf.format(GregorianCalendar().time)
    }
    /**
     * Each row is a (label, formatted time) pair; the list is mutable so that updateNextPrayer can
     * append the next day's Fajr.
     */
    private inner class PrayerTimesAdapter(
        val items: MutableList<Pair<String, String>>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class TimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val prayerNameView: TextView = itemView.findViewById(R.id.prayer)
            val remainingTimeView: TextView = itemView.findViewById(R.id.prayer_remaining_time)
            val timeView: TextView = itemView.findViewById(R.id.time)

            init {

                // On screens narrower than 360 dp the three weights still sum to 1.0; the 12-hour
                // branch gives the time column 0.23 instead of 0.18 and uses smaller text.
                if (widthDp < 360) {
                    if (timesFormatPattern == "HH:mm") {
                        // 24-hour time (HH:mm)
                        prayerNameView.layoutParams =
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f)
                        remainingTimeView.layoutParams =
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.57f)
                        timeView.layoutParams =
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.18f)
                        prayerNameView.textSize =
                            15f
                        remainingTimeView.textSize =
                            12f
                        timeView.textSize = 16f
                    } else {
                        // 12-hour time (hh:mm a)
                        prayerNameView.layoutParams =
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.22f)
                        remainingTimeView.layoutParams =
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.55f)
                        timeView.layoutParams =
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.23f)
                        prayerNameView.textSize =
                            14f
                        remainingTimeView.textSize =
                            11f
                        timeView.textSize = 14f
                    }
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): TimeViewHolder {

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.prayer_time_item, parent, false)
            return TimeViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {

            // Every holder comes from onCreateViewHolder, so the cast holds.
            val vh = holder as TimeViewHolder
            val item = items[position]

            vh.prayerNameView.text = item.first
            vh.timeView.text = item.second

            // Next day's Fajr appended after Isha
            if (itemCount == 7 && item.first == "Fajr" && position == 6) {

                vh.prayerNameView.setTextColor(
                    ContextCompat.getColor(context as Context, R.color.colorAccent)
                )
                vh.timeView.setTextColor(
                    ContextCompat.getColor(context as Context, R.color.colorAccent)
                )

                // Only the appended seventh row gets the countdown when it exists.
                vh.remainingTimeView.text = remainingTime
                vh.remainingTimeView.setTextColor(
                    ContextCompat.getColor(vh.remainingTimeView.context, R.color.colorAccent)
                )

                // Returning here keeps the default block below from overwriting the accent
                // colours.
                return
            }

            // Next prayer, highlighted only while today is displayed
            if (
                isTodayDisplayed() &&
                item.first == nextPrayerRemainingTime.prayerName
            ) {

                // With a seventh row present, only that row is highlighted; for example, a "Fajr"
                // match at position 0 falls through to the default colours.
                if (itemCount != 7) {
                    vh.prayerNameView.setTextColor(
                        ContextCompat.getColor(context as Context, R.color.colorAccent)
                    )
                    vh.timeView.setTextColor(
                        ContextCompat.getColor(context as Context, R.color.colorAccent)
                    )

                    vh.remainingTimeView.text = remainingTime
                    vh.remainingTimeView.setTextColor(
                        ContextCompat.getColor(vh.remainingTimeView.context, R.color.colorAccent)
                    )
                    return
                }
            }

            // Default
            vh.prayerNameView.setTextColor(
                ContextCompat.getColor(context as Context, R.color.colorLightMedium)
            )
            vh.timeView.setTextColor(
                ContextCompat.getColor(context as Context, R.color.colorLightMedium)
            )

            // Holders are recycled, so the countdown and colours are reset here or a row could
            // keep another row's highlight.
            vh.remainingTimeView.text = ""
            vh.remainingTimeView.setTextColor(
                ContextCompat.getColor(context as Context, R.color.colorLightMedium)
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * Observer callback: it jumps back to today and recalculates, and it is ignored until the view
     * exists.
     */
    override fun onChanged() {
        rootView?.let {
            date = GregorianCalendar()
            updateTimes(it)
        }
    }

    /**
     * With no known location, it either requests permissions or starts a location fix and returns
     * without binding. Otherwise it builds the calculator from the location and preferences, binds
     * the times and reveals the panel.
     */
    fun updateTimes(layoutView: View) {
        if (!sharedPreferencesStrategist.isLocationSet() && pendingLocation == null) {
            // Runtime permission checks apply from API 23; older versions go straight to
            // requestLocation.
            if (SDK_INT >= Build.VERSION_CODES.M) {
                val hasLocationPermission = ContextCompat.checkSelfPermission(
                    context as Context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                val hasCoarseLocationPermission = ContextCompat.checkSelfPermission(
                    context as Context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )

                if (hasLocationPermission != PackageManager.PERMISSION_GRANTED ||
                    hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED
                ) {
                    // The answer arrives in onRequestPermissionsResult under code 34, which either
                    // falls back to the Makkah location or fetches a fix.
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                        34
                    )
                    return
                }
            }
            requestLocation()
        } else {
            // A saved location overrides pendingLocation when both are present.
            pendingLocation?.let { location = it }
            if (sharedPreferencesStrategist.isLocationSet()) {
                location = sharedPreferencesStrategist.getLocation()
            }
            (activity as MainActivity).showLocation(location!!.city, location!!.country)
            val asrHanafi = sharedPreferencesStrategist.isAsrHanafi()
            val twilightAngles: TwilightAngles
            // Stored as a string with default "1"; values 1 to 4 pick their own preset, and any
            // other number, for example 5, gives the Fajr 15 / Isha 15 preset.
            val calculationMethod = sharedPreferencesStrategist.prefs.getString(
                sharedPreferencesStrategist.context.getString(R.string.calculation_method_pref_key),
                "1"
            )!!.toInt()
            when (calculationMethod) {
                1 -> {
                    twilightAngles = TwilightAngles.presetFajr18Isha17
                }
                2 -> {
                    twilightAngles = TwilightAngles.presetFajr19Isha17
                }
                3 -> {
                    twilightAngles = TwilightAngles.presetFajr20Isha18
                }
                4 -> {
                    twilightAngles = TwilightAngles.presetFajr18Isha18
                }
                else -> {
                    twilightAngles = TwilightAngles.presetFajr15Isha15
                }
            }

            val timesFormat = sharedPreferencesStrategist.getTimesFormat()
            val systemIs24h = DateFormat.is24HourFormat(requireContext())
            // "24" always gives HH:mm, "auto" follows the system setting, and any other value
            // gives hh:mm a.
            timesFormatPattern = when (timesFormat) {
                "24" -> "HH:mm"
                "auto" -> if (systemIs24h) "HH:mm" else "hh:mm a"
                else -> "hh:mm a"
            }

            // Rebuilt on every call, so changed preferences take effect on the next resume or
            // observer notification.
            calculator = PrayerTimes(
                PrayerCalculator(),
                location!!.latitude, location!!.longitude,
                twilightAngles,
                asrHanafi, SimpleDateFormat(timesFormatPattern, locale),
                activity?.getString(R.string.zuhr) as String
            )
            bindTimes(layoutView)

            // The loader is hidden only here, so the permission and location branches leave it
            // showing until a later call binds times.
            with(layoutView.findViewById<ProgressBar>(R.id.loader)) {
                visibility = View.GONE
            }
            with(layoutView.findViewById<MaterialCardView>(R.id.panel)) {
                visibility = View.VISIBLE
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun requestLocation() {
        locationManager =
            context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (gpsEnabled || networkEnabled) {
            if (networkEnabled) {

                val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                var hasNetwork = false
                // Network capabilities are read from API 23; older versions use the deprecated
                // NetworkInfo type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val activeNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    if (activeNetwork != null) {
                        hasNetwork = activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val networkInfo = connectivityManager.activeNetworkInfo
                    if (networkInfo != null) {
                        @Suppress("DEPRECATION")
                        hasNetwork = networkInfo.type == ConnectivityManager.TYPE_MOBILE ||
                                networkInfo.type == ConnectivityManager.TYPE_WIFI ||
                                networkInfo.type == ConnectivityManager.TYPE_ETHERNET
                    }
                }

                if (hasNetwork) {
                    // A null looper delivers the fix on the calling thread's looper, which here is
                    // the main thread.
                    locationManager.requestSingleUpdate(
                        LocationManager.NETWORK_PROVIDER,
                        LocationUpdateListener(),
                        null
                    )
                    // Post a 30 s timeout for the single location update.
                    Handler(Looper.getMainLooper()).postDelayed(
                        LocationUnavailableRunnable(this@CurrentTimesFragment),
                        60000L / 2
                    )
                    return
                }
            } else {
                // Only GPS is available: request it without a timeout.
                locationManager.requestSingleUpdate(
                    LocationManager.GPS_PROVIDER,
                    LocationUpdateListener(),
                    null
                )
                return
            }
            // Reached only when the network provider is enabled but no connection was found.
            if (gpsEnabled) {
                locationManager.requestSingleUpdate(
                    LocationManager.GPS_PROVIDER,
                    LocationUpdateListener(),
                    null
                )
                // Post a 30 s timeout for the single location update.
                Handler(Looper.getMainLooper()).postDelayed(
                    LocationUnavailableRunnable(this@CurrentTimesFragment),
                    60000L / 2
                )
                return
            }
        }
        requestLocationSettings()
    }

    /**
     * Asks Play services whether the device settings satisfy a balanced-power request. On success
     * it retries requestLocation; on RESOLUTION_REQUIRED it starts the resolution dialog on
     * MainActivity with request code 58, and other status codes are ignored.
     */
    private fun requestLocationSettings() {
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(
                LocationRequest.create().apply {
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    // The 30 000 ms interval and 5 000 ms fastest interval only describe the
                    // request being checked; no updates are requested here.
                    interval = 60000L / 2
                    fastestInterval = 5000L
                }
            )
        val task = LocationServices.getSettingsClient(activity as Activity)
            .checkLocationSettings(builder.setAlwaysShow(true).build())

        task.addOnCompleteListener(
            TaskExecutors.MAIN_THREAD,
            object : OnCompleteListener<LocationSettingsResponse> {
                override fun onComplete(task: Task<LocationSettingsResponse>) {
                    try {
                        task.getResult(ApiException::class.java)
                        requestLocation()
                    } catch (ex: ApiException) {
                        when (ex.statusCode) {
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                                try {
                                    (ex as ResolvableApiException).startResolutionForResult(
                                        activity as MainActivity,
                                        58
                                    )
                                } catch (ignored: IntentSender.SendIntentException) {
                                } catch (ignored: ClassCastException) {
                                }
                        }
                    }
                }
            })
    }
}
