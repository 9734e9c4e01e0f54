/*
 * Turns each new compass heading into two rotation animations: the compass dial turns to minus the
 * heading, and the Qibla indicator turns to the fragment's Qibla bearing minus the heading, so it
 * points toward the Qibla relative to the device. Each animation starts from the fragment's
 * lastAzimuth, so that field must hold the previous heading when a call begins. The listener also
 * sets the indicator's visibility from the bearing and shows the whole-degree heading as text.
 */
package app.menu.location

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import androidx.core.content.ContextCompat
import app.location.CompassSensor
import org.ralvevo.alhaqq.prayertimes.R

internal class CompassRotationListener(private val fragment: QiblaFragment) : CompassSensor.HeadingListener {
    override fun onHeadingChanged(currentAzimuth: Float) {
        // Captured before lastAzimuth is overwritten, so the indicator animation below can still
        // start from the old heading.
        val previousAzimuth = fragment.lastAzimuth
        // Animation compass
        var animation = RotateAnimation(
                -fragment.lastAzimuth, -currentAzimuth,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        // The next call starts where this call ends, so successive animations join without a jump.
        fragment.lastAzimuth = currentAzimuth
        // fillAfter keeps the view at its end angle once the 500 ms animation finishes, instead of
        // snapping back.
        animation.duration = 500
        animation.repeatCount = 0
        animation.fillAfter = true

        fragment.compassView.startAnimation(animation)

        // Animation Qibla Indicator
        animation = RotateAnimation(
                (-previousAzimuth + fragment.qiblaBearing).toFloat(), (-currentAzimuth + fragment.qiblaBearing).toFloat(),
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        fragment.lastAzimuth = currentAzimuth
        animation.duration = 500
        animation.repeatCount = 0
        animation.fillAfter = true

        fragment.qiblaIndicatorView.startAnimation(animation)

        // Set the qibla indicator visibility
        if (fragment.qiblaBearing > 0) {
            // Only a bearing above 0 shows the indicator, so a bearing of exactly 0 keeps it
            // hidden.
            fragment.qiblaIndicatorView.visibility = View.VISIBLE
        } else {

            fragment.qiblaIndicatorView.visibility = View.INVISIBLE

            fragment.qiblaIndicatorView.visibility = View.GONE

        }

        // toInt truncates, so a heading of 123.9 and a bearing of 123.2 both give 123 and count as
        // a match.
        val azimuth = currentAzimuth.toInt()
        if (azimuth == fragment.qiblaBearing.toInt()) {
            fragment.azimuthView?.setTextColor(ContextCompat.getColor(fragment.context as Context,
                    R.color.colorLightGreen))
        } else {
            fragment.azimuthView?.setTextColor(ContextCompat.getColor(fragment.context as Context,
                    R.color.colorAccent))
        }
        fragment.azimuthView?.text = "$azimuth°"
    }
}
