/*
 * Sends one stored point to a tracking server as an HTTP GET whose query string carries the device
 * id, position, ISO-8601 UTC time, speed in knots, bearing, altitude and accuracy. The call blocks
 * the calling thread until a response arrives or a 10-second timeout runs out.
 */
package dev.eltator.huaweitriplogger

import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

class TraccarUploader {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Returns true for a 2xx status and throws for any other status. Network errors and timeouts
     * come out of execute as IOExceptions.
     */
    fun uploadPoint(serverBaseUrl: String, deviceId: String, point: StoredPoint): Boolean {
        // Dropping a trailing slash keeps the appended "/?" from producing a double slash.
        val baseUrl = serverBaseUrl.trim().trimEnd('/')

        val timestamp = Instant
            .ofEpochMilli(point.timestamp)
            .toString()

        // Location speed is in metres per second and one of those is about 1.94384 knots, so 10
        // m/s is sent as 19.4384.
        val speedKnots = point.speed * 1.94384f

        val url =
            "$baseUrl/?" +
                "id=${enc(deviceId)}" +
                "&lat=${point.lat}" +
                "&lon=${point.lon}" +
                "&timestamp=${enc(timestamp)}" +
                "&speed=$speedKnots" +
                "&bearing=${point.bearing}" +
                "&altitude=${point.altitude}" +
                "&accuracy=${point.accuracy}"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("HTTP ${response.code}")
            }
            return true
        }
    }

    /**
     * Uses form encoding, so spaces become '+' and the colons in the timestamp become %3A.
     */
    private fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8")
}
