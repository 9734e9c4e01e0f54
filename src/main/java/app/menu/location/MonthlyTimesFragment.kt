/*
 * Shows a list of prayer times, one row per day of the current Hijri month, and refreshes it
 * whenever PrayerObservers reports a change. onAttach picks a French or English locale, creates
 * the PrefsManager and registers the fragment as an observer; onDestroy unregisters it.
 * onCreateView sets up the RecyclerView and calls updateTimes. updateTimes reads the saved
 * location and preferences, builds a PrayerTimes object, turns each Hijri day into a Gregorian
 * date, computes that date's times and hands the rows to MonthlyTimesAdapter. onAttach must run
 * before onCreateView, because updateTimes uses the lateinit PrefsManager.
 */
package app.menu.location

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt
import org.ralvevo.alhaqq.prayertimes.MainActivity
import org.ralvevo.alhaqq.prayertimes.R

/**
 * A simple fragment to display a full month of prayer times.
 */
class MonthlyTimesFragment() : Fragment(), PrayerObservers.PrayerObserver {
    /**
     * Assigned on every updateTimes call, from preferences or from the Makkah fallback, so it is
     * only safe to read after onCreateView.
     */
    lateinit var location: Location2
    private lateinit var timesFormatPattern: String
    private lateinit var adapter: MonthlyTimesAdapter
    private lateinit var locale: Locale
    private lateinit var sharedPreferencesStrategist: PrefsManager
    private lateinit var prayerTimesList: RecyclerView
    private var prayerCalendar: PrayerTimes? = null
    /**
     * Stays null until onCreateView, and onChanged uses that null to skip updates while no view
     * exists.
     */
    private var rootView: View? = null
    /**
     * Feeds only the month and year header, and onChanged replaces it so the header follows the
     * current date.
     */
    private var calendar = GregorianCalendar()

    /**
     * Holds (Hijri day, computed times) pairs in month order, and every row's times are formatted
     * with the same SimpleDateFormat.
     */
    private inner class MonthlyTimesAdapter(
        private val prayerTimes: List<Pair<Int, app.prayer.PrayerTimes>>,
        private var format: SimpleDateFormat
    ) : RecyclerView.Adapter<MonthlyTimesAdapter.DayViewHolder>() {
        /**
         * Represents a day of the month consisting of a textView with the date and several others
         * with the prayer times of that day.
         */
        @Suppress("KDocUnresolvedReference")
        inner class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val separatorView: View = itemView.findViewById(R.id.separator)
            val dayView: TextView = itemView.findViewById(R.id.day)
            val fajrView: TextView = itemView.findViewById(R.id.fajr)
            val sunriseView: TextView = itemView.findViewById(R.id.sunrise)
            val zuhrView: TextView = itemView.findViewById(R.id.zuhr)
            val asrView: TextView = itemView.findViewById(R.id.asr)
            val maghribView: TextView = itemView.findViewById(R.id.maghrib)
            val ishaView: TextView = itemView.findViewById(R.id.isha)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
            val dayView = LayoutInflater.from(parent.context)
                .inflate(R.layout.daily_prayer_times, parent, false)

            return DayViewHolder(dayView)
        }

        override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
            val (day, prayerTimes) = prayerTimes[position]

            // The first row has no separator, so the line only appears between days.
            holder.separatorView.visibility = if (position == 0) View.GONE else View.VISIBLE
            holder.dayView.text = day.toString()
            holder.fajrView.text = format.format(prayerTimes.fajr())
            // The sunrise column is filled from timeAt(1), not from a named accessor.
            holder.sunriseView.text = format.format(prayerTimes.timeAt(1))
            holder.zuhrView.text = format.format(prayerTimes.dhuhr())
            holder.asrView.text = format.format(prayerTimes.asr())
            holder.maghribView.text = format.format(prayerTimes.maghrib())
            holder.ishaView.text = format.format(prayerTimes.isha())

            // Today's row is found by comparing its day number with today's Hijri day, recomputed
            // on each bind, and it gets the accent colour while all other rows get the light
            // colour.
            val textColorRes =
                if (day == HijriCalendar.toHijri(GregorianCalendar()).day) R.color.colorAccent
                else R.color.colorLightMedium
            val textColor = ContextCompat.getColor(context as Context, textColorRes)
            holder.dayView.setTextColor(textColor)
            holder.fajrView.setTextColor(textColor)
            holder.sunriseView.setTextColor(textColor)
            holder.zuhrView.setTextColor(textColor)
            holder.asrView.setTextColor(textColor)
            holder.maghribView.setTextColor(textColor)
            holder.ishaView.setTextColor(textColor)
        }

        override fun getItemCount(): Int {
            return prayerTimes.size
        }
    }

    @Suppress("DEPRECATION")
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Only the first two letters of the primary locale's language matter: "fr" selects French
        // and every other language falls back to English.
        locale = ConfigurationCompat.getLocales(Configuration(this.resources.configuration))[0]!!.language.take(2).let {
            if (it == "fr") Locale.FRENCH else Locale.ENGLISH
        }

        sharedPreferencesStrategist = PrefsManager(context)
        val displayMetrics = DisplayMetrics()
        val windowManager =
            activity?.applicationContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        @Suppress("UNUSED_VARIABLE") val dpWidth =
            (displayMetrics.widthPixels / displayMetrics.density).roundToInt()

        // Paired with removeObserver in onDestroy, so the fragment gets change callbacks for its
        // whole attached lifetime.
        PrayerObservers.addObserver(this)
    }

    /*
     * Called when the Fragment becomes visible to the user.
     * This method is called when the Fragment becomes visible to the user. It can be used to perform
     * any necessary setup or initialization.
     */
    override fun onStart() {
        super.onStart()
    }

    /*
     * Called when the Fragment is no longer visible to the user.
     * This method is called when the Fragment is no longer visible to the user. It can be used to
     * perform any necessary cleanup or deallocation.
     */
    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        PrayerObservers.removeObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val fragmentView = inflater.inflate(R.layout.fragment_monthly_times, container, false)
        rootView = fragmentView

        with(fragmentView.findViewById<RecyclerView>(R.id.prayer_times)) {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            // This must be assigned before updateTimes runs below, since updateTimes sets the
            // adapter on this lateinit field.
            prayerTimesList = this
        }

        updateTimes(fragmentView)

        return fragmentView
    }

    private fun updateTimes(fragmentView: View) {
        location = if (sharedPreferencesStrategist.isLocationSet()) {
            sharedPreferencesStrategist.getLocation()
        } else {
            // If the location is never set, then fallback to the default location.
            MainActivity.makkahLocation()
        }
        (activity as MainActivity).showLocation(location.city, location.country)

        val showAsrAsHanafi = sharedPreferencesStrategist.isAsrHanafi()
        val calculatorMethod = sharedPreferencesStrategist.prefs.getString(
            sharedPreferencesStrategist.context.getString(R.string.calculation_method_pref_key), "1"
        )!!

        // Maps the stored method to twilight angles, so "3" selects presetFajr20Isha18. Any value
        // other than 1 to 4 falls through to presetFajr15Isha15.
        val calculatorAngles = when (calculatorMethod.toInt()) {
            2 -> TwilightAngles.presetFajr19Isha17
            3 -> TwilightAngles.presetFajr20Isha18
            4 -> TwilightAngles.presetFajr18Isha18
            1 -> TwilightAngles.presetFajr18Isha17
            else -> TwilightAngles.presetFajr15Isha15
        }

        val showTimes24H = sharedPreferencesStrategist.getTimesFormat()
        val is24HourFormat = DateFormat.is24HourFormat(context)
        // && binds tighter than ||, so "24" always gives 24-hour times, "auto" follows the system
        // setting, and any other value gives "hh:mm a".
        timesFormatPattern =
            if (showTimes24H == "24" || showTimes24H == "auto" && is24HourFormat) "HH:mm" else "hh:mm a"

        prayerCalendar = PrayerTimes(
            PrayerCalculator(),
            location.latitude,
            location.longitude,
            calculatorAngles,
            showAsrAsHanafi,
            SimpleDateFormat(timesFormatPattern, locale),
            activity?.getString(R.string.zuhr) as String
        )

        val dailyTimes = mutableListOf<Pair<Int, app.prayer.PrayerTimes>>()
        val hijriCalendar = HijriCalendar.toHijri(GregorianCalendar())
        // One calculator is reused for every day, so each iteration must call setDate before
        // computeTimes.
        val calculator = prayerCalendar!!.timeCalculator
        // Produces one row per day number from 1 to hijriCalendar.serial.
        for (date in 1..hijriCalendar.serial) {
            val year = hijriCalendar.year
            val month = hijriCalendar.month
            // Convert the Hijri date to a Julian day by counting the days of every month since 1420 AH.
            var elapsedDays = 0
            // Sums the lengths of (year - 1420) * 12 + month months, each 29 days plus its offset.
            // For year 1445 and month 3, that is 25 * 12 + 3 = 303 months.
            for (monthIndex in 0 until (year - 1420) * 12 + month) {
                elapsedDays += HijriCalendar.monthLengthOffsets[monthIndex] + 29
            }
            // Day 1 adds nothing to the base value, and each later day adds one whole day.
            val julianDay = elapsedDays + 2451285.5 + date - 1.0
            if (julianDay < -0.5) {
                throw IllegalArgumentException("Julian Day ($julianDay) < -0.5")
            }

            // Convert the Julian day to a Gregorian date.
            val shiftedDay = julianDay + 0.5
            var wholeDay = floor(shiftedDay)
            val dayFraction = shiftedDay - wholeDay
            if (!(wholeDay < 2299161.0)) {
                val alpha = floor((wholeDay - 1867216.25) / 36524.25)
                wholeDay = wholeDay + 1.0 + alpha - floor(alpha / 4.0)
            }
            val b = wholeDay + 1524.0
            val c = floor((b - 122.1) / 365.25)
            val d = b - floor(365.25 * c)
            val e = floor(d / 30.6001)
            val gregorianDay = (d - floor(30.6001 * e) + dayFraction).toInt()
            // When e is below 14, the month is e - 1, so e = 5 gives May. When e is 14 or 15, the
            // month is 1 or 2.
            val gregorianMonth = (e - (if (e < 14.0) 1.0 else 13.0)).toInt()
            // January and February belong to the next year, so they subtract 4715 instead of 4716.
            val gregorianYear = (c - (if (gregorianMonth <= 2) 4715.0 else 4716.0)).toInt()

            // GregorianCalendar months are zero-based, hence the minus one.
            calculator.setDate(GregorianCalendar(gregorianYear, gregorianMonth - 1, gregorianDay))
            val times = calculator.computeTimes()
            dailyTimes.add(
                Pair(
                    date,
                    times
                )
            )
        }
        adapter = MonthlyTimesAdapter(
            dailyTimes,
            SimpleDateFormat(
                timesFormatPattern,
                locale
            )
        )
        prayerTimesList.adapter = adapter

        val hijriDate = HijriCalendar.toHijri(calendar)
        val hijriDateView = fragmentView.findViewById<TextView>(R.id.hijri_date)
        // The header uses the calendar field, not the fresh date used for the rows, and its month
        // name comes from PrayerTimes.
        hijriDateView.text = "${prayerCalendar?.monthName(hijriDate.month)} ${hijriDate.year}"
        // Hides the loader and shows the panel only once the list and header are filled.
        fragmentView.findViewById<ProgressBar>(R.id.loader).visibility = View.GONE
        fragmentView.findViewById<MaterialCardView>(R.id.panel).visibility = View.VISIBLE
    }

    override fun onChanged() {
        // Change notifications that arrive before onCreateView, while there is no view, are
        // ignored.
        if (rootView != null) {
            calendar = GregorianCalendar()
            updateTimes(rootView!!)
        }
    }
}
