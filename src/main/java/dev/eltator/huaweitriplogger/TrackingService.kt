/*
 * Runs a foreground service that turns location fixes into stored trips, heartbeat points and
 * status messages. Fixes come from the fused provider and from native GPS and network listeners,
 * and all of them pass through handleLocation. That method keeps a small speed-driven state
 * machine that opens and closes trips in PointStore, saves one idle point per hour, and queues
 * upload work. The lateinit clients are set in onCreate, so ACTION_START and ACTION_STOP must
 * arrive after it; status goes both to the notification and to a broadcast limited to this app.
 */
package dev.eltator.huaweitriplogger

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class TrackingService : Service() {

    companion object {
        const val ACTION_START = "dev.eltator.huaweitriplogger.START"
        const val ACTION_STOP = "dev.eltator.huaweitriplogger.STOP"
        /**
         * Action of the status broadcast built by broadcastGpsUpdate; its extras are the strings
         * shown there plus trip id, trip type and queue count.
         */
        const val ACTION_GPS_UPDATE = "dev.eltator.huaweitriplogger.GPS_UPDATE"

        private const val CHANNEL_ID = "tracking_channel"
        /**
         * startForeground and updateNotification share this id, so each update replaces the
         * foreground notification rather than adding a new one.
         */
        private const val NOTIFICATION_ID = 1001
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationManager: LocationManager
    private lateinit var pointStore: PointStore
    /**
     * Built in onCreate because it calls handleLocation; the same instance must reach
     * removeLocationUpdates in stopTracking for updates to stop.
     */
    private lateinit var locationCallback: LocationCallback

    /**
     * A value of 0 means no open trip, and 0 is also the trip id given to heartbeat points.
     */
    private var currentTripId = 0L
    private var currentTripType = "unclassified"
    private var isTripActive = false
    private var lastVehicleMotionTime = 0L
    /**
     * Starting at 0 makes the first slow, accurate fix after creation a heartbeat, since now minus
     * 0 exceeds one hour.
     */
    private var lastHeartbeatTime = 0L
    private var isTracking = false

    /**
     * 8 km/h is about 2.22 m/s of reported speed.
     */
    private val vehicleSpeedThresholdKmh = 8f
    /**
     * 300,000 ms without a fast fix closes a trip; heartbeats use 3,600,000 ms.
     */
    private val stopTripAfterMs = 5 * 60_000L
    private val heartbeatIntervalMs = 60 * 60_000L

    /**
     * Registered for both the GPS and network providers, so network fixes are also labelled "gps"
     * downstream.
     */
    private val gpsListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            handleLocation(location, "gps")
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        // A disabled provider only changes the notification text; listeners stay registered.
        override fun onProviderDisabled(provider: String) {
            updateNotification("GPS provider disabled")
        }
    }

    override fun onCreate() {
        super.onCreate()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        pointStore = PointStore(this)

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.locations.forEach { handleLocation(it, "fused") }
            }
        }

        createNotificationChannel()
    }

    /**
     * With START_STICKY the system may restart the service with a null intent, which matches no
     * branch, so tracking stays off until a new ACTION_START.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startTracking()
            ACTION_STOP -> stopTracking()
        }

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The foreground notification is posted before the permission check, so without permission the
     * service stays in the foreground showing only the error, with isTracking already true.
     */
    private fun startTracking() {
        isTracking = true
        AppPrefs.setTrackingEnabled(this, true)

        startForeground(NOTIFICATION_ID, buildNotification("Starting GPS tracking..."))

        if (!hasLocationPermission()) {
            updateNotification("Location permission missing")
            return
        }

        // Both sources run at once and every fix is handled on its own, so fused and native fixes
        // interleave in the trip logic.
        startFusedGps()
        startNativeGpsFallback()

        broadcastGpsUpdate(
            running = true,
            lat = "-",
            lon = "-",
            speedKmh = "-",
            accuracy = "-",
            lastFix = "waiting"
        )

        updateNotification("Tracking armed. Waiting for vehicle movement...")
    }

    private fun startFusedGps() {
        if (!hasLocationPermission()) return

        // 15 s target, 10 s fastest, up to 30 s batching, so one onLocationResult may carry
        // several locations.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            15_000L
        )
            .setMinUpdateIntervalMillis(10_000L)
            .setMaxUpdateDelayMillis(30_000L)
            .build()

        fusedLocationClient.requestLocationUpdates(
            request,
            locationCallback,
            mainLooper
        )
    }

    private fun startNativeGpsFallback() {
        if (!hasLocationPermission()) return

        try {
            // A minimum distance of 0 makes these updates purely time based.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                10_000L,
                0f,
                gpsListener
            )

            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                30_000L,
                0f,
                gpsListener
            )
        } catch (e: Exception) {
            // Any failure here is only reported; fused updates requested earlier stay active.
            updateNotification("Native GPS fallback failed: ${e.message}")
        }
    }

    private fun handleLocation(location: Location, source: String) {
        if (!isTracking) return

        // Converts m/s to km/h; for example 2.5 m/s gives 9.0 km/h, which meets the 8 km/h
        // threshold.
        val speedKmh = location.speed * 3.6f
        // Records the time of handling, not location.time.
        val fixTime = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())

        val latText = String.format("%.6f", location.latitude)
        val lonText = String.format("%.6f", location.longitude)
        val speedText = String.format("%.1f", speedKmh)
        val accuracyText = String.format("%.1f", location.accuracy)

        // The rejection comes before any trip logic, so a fix worse than 100 m neither extends nor
        // closes a trip and sends no broadcast.
        if (location.accuracy > 100f) {
            updateNotification(
                "Rejected poor GPS fix" +
                    "\nSource: $source" +
                    "\nAccuracy: $accuracyText m" +
                    "\nLast fix: $fixTime"
            )
            return
        }

        val now = System.currentTimeMillis()

        if (speedKmh >= vehicleSpeedThresholdKmh) {
            // A trip opens only when none is open, with the type read from preferences at that
            // moment.
            if (!isTripActive || currentTripId == 0L) {
                currentTripType = AppPrefs.getTripType(this)
                currentTripId = pointStore.startTrip(now, currentTripType)
            }

            isTripActive = true
            lastVehicleMotionTime = now
        }

        // The timeout is checked only when a fix arrives. Motion at 12:00:00 and a slow fix at
        // 12:05:01 gives 301,000 ms > 300,000, so the trip closes; a fast fix has just refreshed
        // lastVehicleMotionTime and cannot close it.
        if (isTripActive && now - lastVehicleMotionTime > stopTripAfterMs) {
            if (currentTripId > 0L) {
                pointStore.endTrip(currentTripId, now)
            }

            isTripActive = false
            currentTripId = 0L
            currentTripType = "unclassified"
        }

        // Trip points never update lastHeartbeatTime, so after a trip ends the first slow fix is a
        // heartbeat if an hour has passed since the last one.
        val shouldSaveHeartbeat =
            now - lastHeartbeatTime >= heartbeatIntervalMs

        // Every accepted fix during a trip is stored, including slow ones inside the five-minute
        // grace period.
        if (isTripActive && currentTripId != 0L) {
            val saved = pointStore.insertLocation(location, currentTripId)
            // The return below skips the final broadcast, so each handled fix sends exactly one
            // broadcast.
            broadcastGpsUpdate(true, latText, lonText, speedText, accuracyText, "$fixTime / $source")
            // Called for every trip point; the KEEP policies in scheduleUploadWorker stop this
            // from piling up duplicate jobs.
            scheduleUploadWorker()

            val queueCount = pointStore.pendingCount()

            updateNotification(
                "Trip active #$currentTripId" +
                    "\nType: $currentTripType" +
                    "\nSource: $source" +
                    "\nLat: $latText" +
                    "\nLon: $lonText" +
                    "\nSpeed: $speedText km/h" +
                    "\nAccuracy: $accuracyText m" +
                    "\nLast fix: $fixTime" +
                    "\nSaved point: $saved" +
                    "\nQueue: $queueCount"
            )
            return
        } else if (shouldSaveHeartbeat) {
            // Outside a trip, one point per heartbeat interval is stored with trip id 0
            val saved = pointStore.insertLocation(location, 0L)
            lastHeartbeatTime = now
            scheduleUploadWorker()

            updateNotification(
                "Heartbeat sent" +
                    "\nSource: $source" +
                    "\nLat: $latText" +
                    "\nLon: $lonText" +
                    "\nAccuracy: $accuracyText m" +
                    "\nHeartbeat point: $saved"
            )
        } else {
            // Integer minutes left; 20 minutes after a heartbeat gives (3,600,000 − 1,200,000) /
            // 60,000 = 40, shown as "40m".
            val nextHeartbeatIn = ((heartbeatIntervalMs - (now - lastHeartbeatTime)) / 60_000L)
                .coerceAtLeast(0L)

            updateNotification(
                "Tracking armed" +
                    "\nSource: $source" +
                    "\nSpeed: $speedText km/h" +
                    "\nAccuracy: $accuracyText m" +
                    "\nHeartbeat in: ${nextHeartbeatIn}m" +
                    "\nWaiting for vehicle movement"
            )
        }

        // Shared broadcast for the heartbeat and idle branches.
        broadcastGpsUpdate(
            running = true,
            lat = latText,
            lon = lonText,
            speedKmh = speedText,
            accuracy = accuracyText,
            lastFix = "$fixTime / $source"
        )
    }

    /**
     * With KEEP, unfinished work of the same unique name is kept and the new request dropped. The
     * one-time job backs off exponentially from 15 s on retry, and 15 minutes is the shortest
     * period WorkManager allows.
     */
    private fun scheduleUploadWorker() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val immediateWork = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15,
                TimeUnit.SECONDS
            )
            .build()

        WorkManager.getInstance(this).enqueueUniqueWork(
            "upload-worker-now",
            ExistingWorkPolicy.KEEP,
            immediateWork
        )

        val periodicWork = PeriodicWorkRequestBuilder<UploadWorker>(
            15,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "upload-worker-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            periodicWork
        )
    }

    /**
     * isTracking is cleared first so callbacks that arrive before removal return early, and the
     * open trip is closed with the stop time.
     */
    private fun stopTracking() {
        val now = System.currentTimeMillis()

        isTracking = false

        if (isTripActive && currentTripId > 0L) {
            pointStore.endTrip(currentTripId, now)
        }

        isTripActive = false
        currentTripId = 0L
        currentTripType = "unclassified"

        AppPrefs.setTrackingEnabled(this, false)

        try {
            // Removal failures are ignored so the rest of the shutdown still runs.
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (_: Exception) {
        }

        try {
            locationManager.removeUpdates(gpsListener)
        } catch (_: Exception) {
        }

        broadcastGpsUpdate(
            running = false,
            lat = "-",
            lon = "-",
            speedKmh = "-",
            accuracy = "-",
            lastFix = "-"
        )

        // Removes the notification together with leaving the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Only fine location counts; a coarse-only grant is treated as missing.
     */
    private fun hasLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun broadcastGpsUpdate(
        running: Boolean,
        lat: String,
        lon: String,
        speedKmh: String,
        accuracy: String,
        lastFix: String
    ) {
        val intent = Intent(ACTION_GPS_UPDATE).apply {
            // An explicit package keeps the broadcast inside this app.
            setPackage(packageName)
            putExtra("serviceRunning", running)
            putExtra("lat", lat)
            putExtra("lon", lon)
            putExtra("speedKmh", speedKmh)
            putExtra("accuracy", accuracy)
            putExtra("lastFix", lastFix)
            putExtra("tripId", currentTripId)
            putExtra("tripType", currentTripType)
            // Queries the store on every broadcast, so each call costs one more count on top of
            // any made by the caller.
            putExtra("queueCount", pointStore.pendingCount())
        }

        sendBroadcast(intent)
    }

    private fun updateNotification(text: String) {
        val notification = buildNotification(text)
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(text: String): Notification {
        // Tapping opens MainActivity; the changing status appears only in the expanded big text,
        // while the collapsed text stays fixed.
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Huawei Trip Logger")
            .setContentText("Tracking active")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(text)
            )
            .setOngoing(true)
            .setContentIntent(openAppIntent)
            .build()
    }

    /**
     * Called from onCreate, before any notification is built; low importance posts updates without
     * sound.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Trip tracking",
            NotificationManager.IMPORTANCE_LOW
        )

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
}
