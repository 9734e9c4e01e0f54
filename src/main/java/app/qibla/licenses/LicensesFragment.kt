/*
 * Lists third-party libraries credited by the app and opens a license page for the one tapped.
 * Each pair in the libraries array holds a display name and an owner, and the adapter shows only
 * the name. A tap sets the host activity's title to that name. It then replaces the container with
 * a LicenseFragment whose arguments carry the owner, plus a license type and year that are the
 * same for every row. The transaction is added to the back stack, so Back returns to the list.
 */
package app.qibla.licenses

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.ralvevo.alhaqq.prayertimes.LicensesActivity
import org.ralvevo.alhaqq.prayertimes.R

class LicensesFragment : Fragment() {

    /**
     * Row order here defines list positions, since the click handler indexes this same array by
     * position.
     */
    private val libraries: Array<Pair<String, String>> = arrayOf(
            Pair("Android libraries", "Android Open Source Project (AOSP)"),
            Pair("ICLib Java", "Sam Carter"),
            Pair("Material design icons", "Google"))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_licenses, container, false)

        val listView: ListView = view.findViewById(R.id.libraries)
        listView.adapter = LibrariesAdapter(listView.context as Context, libraries)
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The cast requires LicensesActivity as host and throws ClassCastException
                // otherwise.
                val licensesActivity = activity as LicensesActivity
                licensesActivity.supportActionBar?.title = libraries[position].first

                val owner = libraries[position].second
                val type = "apache"
                val year = 2018

                val fragment = LicenseFragment()
                val args = Bundle()
                // The keys "owner", "type" and "year" must match what LicenseFragment reads from
                // its arguments.
                args.putString("owner", owner)
                args.putString("type", type)
                args.putInt("year", year)
                fragment.arguments = args
                licensesActivity.supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit()
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Licenses fragment list view adapter
     */
    private class LibrariesAdapter(
            context: Context,
            libraries: Array<Pair<String, String>>
    ) : ArrayAdapter<Pair<String, String>>(context, 0, libraries) {

        /**
         * Rows are recycled: a row is inflated and given a holder in its tag only when convertView
         * is null. Otherwise the holder is read back from the tag, so findViewById runs once per
         * inflated row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: LibraryViewHolder

            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.library_item,
                        parent, false)
                holder = LibraryViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as LibraryViewHolder
            }

            holder.nameView.text = getItem(position)?.first

            return view
        }

        private class LibraryViewHolder(view: View) {
            /**
             * The holder caches the name view found once at inflation, so rebinding a recycled row
             * only sets its text.
             */
            val nameView: TextView = view.findViewById(R.id.name)
        }
    }
}
