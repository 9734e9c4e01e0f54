/*
 * Moves the fragment's shared date one day forward (type 0) or back (type 1) and rebinds the given
 * layout; any other type throws on click.
 */
package app.menu.location

import android.view.View
import java.util.Calendar

class DateStepClickListener(
    private var type: Int,
    private val layoutView: View,
    private val fragment: CurrentTimesFragment
) : View.OnClickListener {

    override fun onClick(layout: View) {
        when (type) {
            0 -> {
                // Calendar.add mutates the fragment's instance in place, so no reassignment is
                // needed.
                fragment.date.add(Calendar.DAY_OF_MONTH, 1)
                fragment.bindTimes(layoutView)
            }
            1 -> {
                fragment.date.add(Calendar.DAY_OF_MONTH, -1)
                fragment.bindTimes(layoutView)
            }
            else -> throw NullPointerException()
        }
    }
}
