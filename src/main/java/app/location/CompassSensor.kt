/*
 * Turns accelerometer and magnetometer events into a compass heading in degrees, at least 0 and
 * below 360, and passes each new value to the optional listener. Each event smooths one of two
 * vectors kept in shared arrays. Both vectors are then combined through a rotation matrix into an
 * azimuth. Nothing in the class registers it with sensorManager.
 */
package app.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class CompassSensor(context: Context) : SensorEventListener {
    val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val accelerometer: Sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    val magnetometer: Sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private var heading = 0f
    var listener: HeadingListener? = null

    private val gravity: FloatArray = FloatArray(3)
    private val geomagnetic: FloatArray = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val inclinationMatrix = FloatArray(9)

    /**
     * This is the smoothing weight: each reading moves the stored vector by 3 percent, so a first
     * accelerometer reading of 9.8 from zero gives 0.294.
     */
    private val alpha = 0.97f

    override fun onSensorChanged(event: SensorEvent) {
        synchronized(this) {
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]
            }

            if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic[0] = alpha * geomagnetic[0] + (1 - alpha) * event.values[0]
                geomagnetic[1] = alpha * geomagnetic[1] + (1 - alpha) * event.values[1]
                geomagnetic[2] = alpha * geomagnetic[2] + (1 - alpha) * event.values[2]
            }

            // Both vectors are used on every event, whichever sensor fired. The call returns false
            // while gravity is still near zero, so nothing is reported until enough readings have
            // built up.
            val success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)

            if (success) {
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                heading = Math.toDegrees(orientation[0].toDouble()).toFloat()
                // The azimuth arrives between -180 and 180 degrees; adding 360 and taking the
                // remainder turns -90 into 270 and leaves 90 as 90.
                heading = (heading + 360) % 360
                (listener)?.onHeadingChanged(heading)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    interface HeadingListener {
        fun onHeadingChanged(degrees: Float)
    }
}
