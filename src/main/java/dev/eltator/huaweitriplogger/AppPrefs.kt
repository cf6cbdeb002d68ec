/*
 * Stores the logger's user settings and the outcome of the latest upload in one private
 * SharedPreferences file, with a fixed default for every value that has not been saved yet. Every
 * setter and getter opens the file through prefs(), so callers need no shared instance and may
 * call in any order. Setters commit with apply(), so a getter called right after sees the new
 * value even before it reaches disk.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.content.SharedPreferences

object AppPrefs {

    private const val PREFS_NAME = "trip_logger_prefs"

    private const val KEY_TRACKING_ENABLED = "tracking_enabled"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_SPEED_UNIT = "speed_unit"
    private const val KEY_TRIP_TYPE = "trip_type"
    private const val KEY_DEBUG_ENABLED = "debug_enabled"
    private const val KEY_UI_THEME = "ui_theme"

    private const val KEY_LAST_UPLOAD_STATUS = "last_upload_status"
    private const val KEY_LAST_UPLOAD_MESSAGE = "last_upload_message"
    private const val KEY_LAST_UPLOAD_TIME = "last_upload_time"

    private const val DEFAULT_SERVER_URL = "http://10.0.0.20:5055"
    private const val DEFAULT_DEVICE_ID = "huawei-test"
    private const val DEFAULT_SPEED_UNIT = "mph"
    private const val DEFAULT_TRIP_TYPE = "Personal"
    private const val DEFAULT_UI_THEME = "Dark"

    /**
     * Going through the application context means an activity and a service passing different
     * contexts still read and write the same file.
     */
    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun setTrackingEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_TRACKING_ENABLED, enabled)
            .apply()
    }

    fun isTrackingEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_TRACKING_ENABLED, false)
    }

    /**
     * Only surrounding whitespace is removed, and a blank input is saved as an empty string rather
     * than falling back to the default.
     */
    fun setServerUrl(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_SERVER_URL, value.trim())
            .apply()
    }

    /**
     * The elvis fallback only satisfies getString's nullable return type, and the default
     * otherwise applies only when the key was never written.
     */
    fun getServerUrl(context: Context): String {
        return prefs(context).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL)
            ?: DEFAULT_SERVER_URL
    }

    fun setDeviceId(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_DEVICE_ID, value.trim())
            .apply()
    }

    fun getDeviceId(context: Context): String {
        return prefs(context).getString(KEY_DEVICE_ID, DEFAULT_DEVICE_ID)
            ?: DEFAULT_DEVICE_ID
    }

    fun setSpeedUnit(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_SPEED_UNIT, value)
            .apply()
    }

    fun getSpeedUnit(context: Context): String {
        return prefs(context).getString(KEY_SPEED_UNIT, DEFAULT_SPEED_UNIT)
            ?: DEFAULT_SPEED_UNIT
    }

    fun setTripType(context: Context, value: String) {
        // Unlike the URL and device ID, the trip type is not trimmed, but a blank value is
        // replaced, so "  " is stored as "Personal".
        val safeValue = if (value.isBlank()) DEFAULT_TRIP_TYPE else value
        prefs(context).edit()
            .putString(KEY_TRIP_TYPE, safeValue)
            .apply()
    }

    fun getTripType(context: Context): String {
        return prefs(context).getString(KEY_TRIP_TYPE, DEFAULT_TRIP_TYPE)
            ?: DEFAULT_TRIP_TYPE
    }

    fun setDebugEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_DEBUG_ENABLED, enabled)
            .apply()
    }

    fun isDebugEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_DEBUG_ENABLED, false)
    }

    fun setUiTheme(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_UI_THEME, value)
            .apply()
    }

    fun getUiTheme(context: Context): String {
        return prefs(context).getString(KEY_UI_THEME, DEFAULT_UI_THEME)
            ?: DEFAULT_UI_THEME
    }

    fun setLastUploadStatus(context: Context, status: String, message: String) {
        // Status, message and timestamp go into one editor so they are applied together, and the
        // time is epoch milliseconds at the moment of the call.
        prefs(context).edit()
            .putString(KEY_LAST_UPLOAD_STATUS, status)
            .putString(KEY_LAST_UPLOAD_MESSAGE, message)
            .putLong(KEY_LAST_UPLOAD_TIME, System.currentTimeMillis())
            .apply()
    }

    fun getLastUploadStatus(context: Context): String {
        return prefs(context).getString(KEY_LAST_UPLOAD_STATUS, "Never") ?: "Never"
    }

    fun getLastUploadMessage(context: Context): String {
        return prefs(context).getString(KEY_LAST_UPLOAD_MESSAGE, "-") ?: "-"
    }

    /**
     * Returns 0 until setLastUploadStatus has run, which callers can use to tell that no upload
     * was ever recorded.
     */
    fun getLastUploadTime(context: Context): Long {
        return prefs(context).getLong(KEY_LAST_UPLOAD_TIME, 0L)
    }
}
