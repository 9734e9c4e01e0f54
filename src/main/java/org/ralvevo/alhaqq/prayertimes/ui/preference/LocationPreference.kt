/*
 * A settings entry that lets the user pick a location from a searchable dropdown. Binding the view
 * wires a click listener, then starts LocationLoadTask on a background thread. The click listener
 * stores the chosen id, copies that place's details into PrefsManager and calls onChanged on every
 * registered observer. The nested adapter narrows the full list by a case-insensitive substring
 * match on city or country, and shows city and country in each row. The click handler reads
 * locations, so that list must be assigned before any item can be chosen.
 */
package org.ralvevo.alhaqq.prayertimes.ui.preference

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import java.util.concurrent.Executors
import org.ralvevo.alhaqq.prayertimes.R
import app.qibla.prayer.times.data.Location
import app.qibla.prayer.times.data.LocationDao
import org.ralvevo.alhaqq.prayertimes.db.PrayerTimesDatabase
import app.location.PrayerObservers
import app.location.PrefsManager
import app.ui.location.LocationLoadTask

class LocationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) :
    Preference(context, attrs, defStyleAttr) {

    lateinit var itemView: View
    val prefsManager = PrefsManager(context)
    /**
     * Must be assigned before an item is clicked, since reading a lateinit property that is still
     * unset throws.
     */
    lateinit var locations: List<Location>
    lateinit var locationDao: LocationDao

    init {
        layoutResource = R.layout.preference_location
        locationDao = PrayerTimesDatabase.getInstance(context).locationDao()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        itemView = holder.itemView

        val locationView = itemView.findViewById<AppCompatAutoCompleteTextView>(R.id.location)
        locationView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, _, id ->
                persistInt(id.toInt())
                callChangeListener(id)

                // first throws NoSuchElementException if no entry in locations has this id.
                val location = locations.first { it.id == id.toInt() }
                prefsManager.saveLocation(
                    location.country,
                    location.city,
                    location.latitude,
                    location.longitude,
                    location.altitude
                )

                for (observer in PrayerObservers.observers) {
                    observer.onChanged()
                }
            }

        // A new single-thread executor is created on every bind. Calling shutdown right after
        // execute still lets the queued task run, and the thread ends once the task finishes.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(LocationLoadTask(this))
        executor.shutdown()

    }


    class LocationAdapter(context: Context, private val allLocations: List<Location>) :

        ArrayAdapter<Location>(context, 0, allLocations) {
        /**
         * Starts as the full list and is replaced by publishResults. getItem, getItemId and
         * getCount all read it, so the dropdown shows only the filtered rows.
         */
        var filteredLocations = allLocations


        override fun getItem(position: Int): Location {
            return filteredLocations[position]
        }

        override fun getItemId(position: Int): Long {
            return filteredLocations[position].id.toLong()
        }


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: LocationViewHolder
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.location_item, parent, false)
                viewHolder = LocationViewHolder(view)
                view.tag = viewHolder
            } else {
                view = convertView
                // A recycled row reuses the holder stored in its tag, so findViewById runs only
                // when a row is first inflated.
                viewHolder = convertView.tag as LocationViewHolder
            }

            val location = getItem(position)
            viewHolder.cityView.text = location.city
            viewHolder.countryView.text = location.country

            return view
        }


        override fun getCount(): Int {
            return filteredLocations.size
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * This is the text that fills the field after a pick, such as "Paris, France" for
                 * city Paris and country France.
                 */
                override fun convertResultToString(resultValue: Any?): CharSequence {
                    val location = resultValue as Location
                    return "${location.city}, ${location.country}"
                }

                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    // Both sides are lowercased, so the input "PAR" becomes "par" and matches the
                    // city "Paris".
                    val filterString = constraint?.toString()?.lowercase()
                    val results = FilterResults()

                    // A null or empty query brings back the whole list.
                    results.values = if (!filterString.isNullOrEmpty()) {
                        allLocations.filter {
                            it.city.lowercase().contains(filterString)
                                    || it.country.lowercase().contains(filterString)

                        }
                    } else {
                        allLocations
                    }

                    return results
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Swapping the list and calling notifyDataSetChanged redraws the dropdown with
                    // the new count and rows.
                    filteredLocations = results?.values as List<Location>
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Caches the two text views of a row so that each getView call only sets their text.
         */
        internal class LocationViewHolder(itemView: View) {
            val cityView: TextView = itemView.findViewById(R.id.city)
            val countryView: TextView = itemView.findViewById(R.id.country)
        }

    }

}
