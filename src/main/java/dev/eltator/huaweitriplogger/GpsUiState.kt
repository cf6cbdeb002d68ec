/*
 * Immutable snapshot of GPS and trip fields for display, where "-" marks a value not yet known.
 */
package dev.eltator.huaweitriplogger

data class GpsUiState(
    val serviceRunning: Boolean = false,
    val lat: String = "-",
    val lon: String = "-",
    val speedKmh: String = "-",
    val accuracy: String = "-",
    val lastFix: String = "-",
    val tripId: Long = 0L,
    val tripType: String = "-",
    val queueCount: Int = 0
)
