package app.data.location

/**
 * A place the prayer times and the qibla are computed for.
 */
data class Location2(
    val country: String,
    val city: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double
)
