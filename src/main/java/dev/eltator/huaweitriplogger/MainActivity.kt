package dev.eltator.huaweitriplogger

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer so it happens before the activity is started, which the
     * result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
    ) {
    // İzin sonucu işlenmiyor.
    }

    /**
     * Compose state, so replacing it from the receiver recomposes the trip screen. It is not saved
     * and starts empty after recreation.
     */
    private var gpsState by mutableStateOf(GpsUiState())

    private val gpsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Each broadcast replaces the whole state, so any extra the sender leaves out resets
            // to "-", 0 or false.
            gpsState = GpsUiState(
                serviceRunning = intent?.getBooleanExtra("serviceRunning", false) ?: false,
                lat = intent?.getStringExtra("lat") ?: "-",
                lon = intent?.getStringExtra("lon") ?: "-",
                speedKmh = intent?.getStringExtra("speedKmh") ?: "-",
                accuracy = intent?.getStringExtra("accuracy") ?: "-",
                lastFix = intent?.getStringExtra("lastFix") ?: "-",
                tripId = intent?.getLongExtra("tripId", 0) ?: 0,
                tripType = intent?.getStringExtra("tripType") ?: "-",
                queueCount = intent?.getIntExtra("queueCount", 0) ?: 0
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNeededPermissions()

        setContent {
            var showSettings by remember { mutableStateOf(false) }

            // Read once per composition. Each settings callback writes both the state and
            // AppPrefs, keeping them equal.
            var serverUrl by remember { mutableStateOf(AppPrefs.getServerUrl(this)) }
            var deviceId by remember { mutableStateOf(AppPrefs.getDeviceId(this)) }

            var speedUnit by remember { mutableStateOf(AppPrefs.getSpeedUnit(this)) }
            var tripType by remember { mutableStateOf(AppPrefs.getTripType(this)) }
            var debugEnabled by remember { mutableStateOf(AppPrefs.isDebugEnabled(this)) }
            var uiTheme by remember { mutableStateOf(AppPrefs.getUiTheme(this)) }

            val colors = appColors(uiTheme)

            // Plain remember is lost on recreation, so a rotation returns to the trip screen.
            if (showSettings) {
            SettingsScreen(
                colors = colors,
                serverUrl = serverUrl,
                deviceId = deviceId,
                speedUnit = speedUnit,
                tripType = tripType,
                debugEnabled = debugEnabled,
                uiTheme = uiTheme,
                onServerUrlChange = {
                    serverUrl = it
                    AppPrefs.setServerUrl(this, it)
                },
                onDeviceIdChange = {
                    deviceId = it
                    AppPrefs.setDeviceId(this, it)
                },
                onSpeedUnitChange = {
                    speedUnit = it
                    AppPrefs.setSpeedUnit(this, it)
                },
                onTripTypeChange = {
                    tripType = it
                    AppPrefs.setTripType(this, it)
                },
                onDebugChange = {
                    debugEnabled = it
                    AppPrefs.setDebugEnabled(this, it)
                },
                onUiThemeChange = {
                    uiTheme = it
                    AppPrefs.setUiTheme(this, it)
                },
                onClose = { showSettings = false }
            )
        } else {
            // START goes through startForegroundService, which requires the service to call
            // startForeground promptly. STOP is a plain start command to the running service.
            TripLoggerScreen(
                colors = colors,
                state = gpsState,
                speedUnit = speedUnit,
                tripType = tripType,
                debugEnabled = debugEnabled,
                serverUrl = serverUrl,
                deviceId = deviceId,
                onOpenSettings = { showSettings = true },
                onStartTrip = {
                    val intent = Intent(this, TrackingService::class.java)
                    intent.action = "dev.eltator.huaweitriplogger.START"
                    startForegroundService(intent)
                },
                onStopTrip = {
                    val intent = Intent(this, TrackingService::class.java)
                    intent.action = "dev.eltator.huaweitriplogger.STOP"
                    startService(intent)
                }
            )
        }
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter("dev.eltator.huaweitriplogger.GPS_UPDATE")
        if (Build.VERSION.SDK_INT >= 33) {
            // The receiver flag exists only from API 33; not exported means broadcasts sent by
            // other apps are not delivered here.
            registerReceiver(gpsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(gpsReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart. Updates sent while the activity is stopped are
        // lost, so the last shown values stay until the next broadcast.
        unregisterReceiver(gpsReceiver)
    }

    private fun requestNeededPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        permissionLauncher.launch(permissions.toTypedArray())
    }
}
