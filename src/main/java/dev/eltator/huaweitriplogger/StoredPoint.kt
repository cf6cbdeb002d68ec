/*
 * Holds one row of the points table as read back for upload.
 */
package dev.eltator.huaweitriplogger

data class StoredPoint(
    val id: Long,
    val tripId: Long,
    val timestamp: Long,
    val lat: Double,
    val lon: Double,
    val speed: Float,
    val bearing: Float,
    val altitude: Double,
    val accuracy: Float
)
