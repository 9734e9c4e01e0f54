package app.menu.location

import android.view.View
import com.google.android.material.snackbar.Snackbar
import org.ralvevo.alhaqq.prayertimes.MainActivity
import org.ralvevo.alhaqq.prayertimes.R

/**
 * Posted as a delayed fallback; it only acts if the fragment still has no location when it runs,
 * so a fix that arrived meanwhile is kept.
 */
internal class LocationUnavailableRunnable(private val fragment: CurrentTimesFragment) : Runnable {
    override fun run() {
        if (fragment.location == null) {
            // If location is still not available, then fallback to the default location.
            fragment.pendingLocation = MainActivity.makkahLocation()
            // Before the view exists there is nothing to redraw, and only pendingLocation is set.
            if (fragment.rootView != null) {
                fragment.updateTimes(fragment.rootView!!)
            }

            // Show a warning to the user to inform them of the fallback.
            Snackbar.make(
                fragment.activity?.findViewById<View>(android.R.id.content)!!,
                fragment.getString(R.string.location_unavailable),
                Snackbar.LENGTH_LONG
            ).show()
        }
    }
}
