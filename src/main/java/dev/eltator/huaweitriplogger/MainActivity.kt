/*
 * Runs a Compose dashboard for a GPS trip logger that starts and stops TrackingService and shows
 * the latest location data it broadcasts. The activity requests location and notification
 * permissions when it is created, then registers a receiver in onStart and removes it in onStop,
 * so updates arrive only while the screen is visible. Each broadcast replaces gpsState, and that
 * recomposes the dashboard. Settings are read from AppPrefs into remembered state, and every edit
 * in SettingsScreen writes both that state and the stored preference. A single boolean switches
 * between the dashboard and settings, and appColors supplies the palette for the chosen theme.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; launching it later from onCreate is then allowed. The
     * callback ignores the grant map.
     */
    private val permissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
    ) {
    // İzin sonucu işlenmiyor.
    }

    /**
     * Backed by Compose snapshot state, so reading it inside setContent subscribes the UI, and
     * each assignment from the receiver triggers recomposition. It is always replaced with a whole
     * new object and never mutated field by field.
     */
    private var gpsState by mutableStateOf(GpsUiState())

    private val gpsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Each broadcast builds a complete state: a missing string extra becomes "-", missing
            // numbers become 0 and serviceRunning becomes false. A null intent therefore resets
            // the display to defaults. A tripId of 0 later shows as no active trip, and a speed of
            // "-" makes convertSpeed return "-".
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
        // Runs on every onCreate, including recreation, so the permission dialog can appear again
        // for anything not yet granted.
        requestNeededPermissions()

        setContent {
            var showSettings by remember { mutableStateOf(false) }

            // The initial values are read from AppPrefs once per composition. After that the
            // settings callbacks update the local state and the preference together, which keeps
            // the screen and storage in step without reading storage again.
            var serverUrl by remember { mutableStateOf(AppPrefs.getServerUrl(this)) }
            var deviceId by remember { mutableStateOf(AppPrefs.getDeviceId(this)) }

            var speedUnit by remember { mutableStateOf(AppPrefs.getSpeedUnit(this)) }
            var tripType by remember { mutableStateOf(AppPrefs.getTripType(this)) }
            var debugEnabled by remember { mutableStateOf(AppPrefs.isDebugEnabled(this)) }
            var uiTheme by remember { mutableStateOf(AppPrefs.getUiTheme(this)) }

            // Recomputed on every recomposition from uiTheme, so picking a theme in settings
            // restyles both screens at once.
            val colors = appColors(uiTheme)

            // showSettings is plain remembered state, so recreating the activity starts back on
            // the dashboard.
            if (showSettings) {
            SettingsScreen(
                colors = colors,
                serverUrl = serverUrl,
                deviceId = deviceId,
                speedUnit = speedUnit,
                tripType = tripType,
                debugMode = debugEnabled,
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
                onThemeChange = {
                    uiTheme = it
                    AppPrefs.setUiTheme(this, it)
                },
                onBack = { showSettings = false }
            )
        } else {
            // Start uses startForegroundService, so the service is expected to call
            // startForeground soon after it starts, as Android requires. Stop sends ACTION_STOP
            // through startService so that the service handles its own shutdown.
            TripLoggerScreen(
                colors = colors,
                state = gpsState,
                speedUnit = speedUnit,
                selectedTripType = tripType,
                debugMode = debugEnabled,
                serverUrl = serverUrl,
                deviceId = deviceId,
                onOpenSettings = { showSettings = true },
                onStart = {
                    val intent = Intent(this, TrackingService::class.java)
                    intent.action = TrackingService.ACTION_START
                    startForegroundService(intent)
                },
                onStop = {
                    val intent = Intent(this, TrackingService::class.java)
                    intent.action = TrackingService.ACTION_STOP
                    startService(intent)
                }
            )
        }
        }
    }

    override fun onStart() {
        super.onStart()
        // Matches only the GPS update action that TrackingService sends; the extras read in
        // gpsReceiver must use the same keys the service writes.
        val filter = IntentFilter(TrackingService.ACTION_GPS_UPDATE)
        // RECEIVER_NOT_EXPORTED exists only from API 33. Registering with it keeps broadcasts from
        // other apps out, and older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(gpsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(gpsReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        // Balanced with the registration in onStart. While the activity is stopped, gpsState keeps
        // its last values until the next broadcast after restart.
        unregisterReceiver(gpsReceiver)
    }

    /**
     * Both fine and coarse location are requested together. Background location is not requested
     * here.
     */
    private fun requestNeededPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Notifications became a runtime permission in API 33, so earlier versions do not ask for
        // it.
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        permissionLauncher.launch(permissions.toTypedArray())
    }
}

/**
 * Only the exact string "Light" selects the light palette. Any other value, including an unknown
 * stored one, falls through to dark. The arguments are positional, so their order must match the
 * UiColors constructor.
 */
fun appColors(theme: String): UiColors {
    return if (theme == "Light") {
        UiColors(
            Color(0xFFF5F1EA),
            Color(0xFFEDE7DD),
            Color(0xFFFFE7C2),
            Color(0xEFFFFFFF),
            Color(0xFFF7EFE6),
            Color(0x55FF9800),
            Color(0xFF171717),
            Color(0xFF686868),
            Color(0xFFD87500),
            Color(0xFFFFE0B2),
            Color(0xFFD32F2F),
            Color(0xFF168A45),
            Color.Black
        )
    } else {
        UiColors(
            Color(0xFF080808),
            Color(0xFF101010),
            Color(0xFF241000),
            Color(0xAA1B1B1B),
            Color(0xCC211408),
            Color(0x33FF9800),
            Color(0xFFF4F4F4),
            Color(0xFFAAAAAA),
            Color(0xFFFF9800),
            Color(0xFF3A1E00),
            Color(0xFFFF5252),
            Color(0xFF00E676),
            Color.Black
        )
    }
}

@Composable
fun TripLoggerScreen(
    colors: UiColors,
    state: GpsUiState,
    speedUnit: String,
    selectedTripType: String,
    debugMode: Boolean,
    serverUrl: String,
    deviceId: String,
    onOpenSettings: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit
) {
    // Uses the first three palette colours from top to bottom; SettingsScreen builds the same
    // gradient, so both screens match.
    val background = Brush.verticalGradient(
        listOf(colors.bgTop, colors.bgMid, colors.bgBottom)
    )
    // Recomputed from the raw km/h text on each recomposition. For example, "100" with unit "mph"
    // shows "62.1".
    val speedText = convertSpeed(state.speedKmh, speedUnit)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Header(colors = colors, onOpenSettings = onOpenSettings)
        StatusCard(colors = colors, state = state)
        SpeedCard(colors = colors, speed = speedText, unit = speedUnit)
        InfoGrid(colors = colors, state = state, selectedTripType = selectedTripType)

        // The debug card appears only while the flag is on. It reads upload results from AppPrefs
        // directly, not from the broadcast.
        if (debugMode) {
            DebugCard(
                colors = colors,
                serverUrl = serverUrl,
                deviceId = deviceId,
                rawSpeedKmh = state.speedKmh,
                tripId = state.tripId,
                activeTripType = state.tripType,
                selectedTripType = selectedTripType,
                queueCount = state.queueCount
            )
        }

        // Both buttons stay enabled whatever serviceRunning says, so a repeated press simply sends
        // the same action again.
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.buttonText)
        ) {
            Text("Start logger", fontWeight = FontWeight.Bold)
        }

        OutlinedButton(
            onClick = onStop,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.accent)
        ) {
            Text("Stop logger")
        }

        Spacer(Modifier.height(16.dp))
    }
}

@Composable
fun Header(colors: UiColors, onOpenSettings: () -> Unit) {
    GlassCard(colors = colors) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    "Huawei Trip Logger",
                    color = colors.text,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold
                )
                Text("Traccar GPS dashboard", color = colors.muted, fontSize = 12.sp)
            }
            TextButton(onClick = onOpenSettings) {
                Text("Menu", color = colors.accent, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Holds no state of its own. Every keystroke or chip tap goes straight to a callback, and in
 * MainActivity that writes the preference immediately, so there is nothing to save when leaving.
 */
@Composable
fun SettingsScreen(
    colors: UiColors,
    serverUrl: String,
    deviceId: String,
    speedUnit: String,
    tripType: String,
    debugMode: Boolean,
    uiTheme: String,
    onServerUrlChange: (String) -> Unit,
    onDeviceIdChange: (String) -> Unit,
    onSpeedUnitChange: (String) -> Unit,
    onTripTypeChange: (String) -> Unit,
    onDebugChange: (Boolean) -> Unit,
    onThemeChange: (String) -> Unit,
    onBack: () -> Unit
) {
    val background = Brush.verticalGradient(
        listOf(colors.bgTop, colors.bgMid, colors.bgBottom)
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        GlassCard(colors = colors) {
            Text("Settings", color = colors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }

        DarkTextField(
            colors = colors,
            value = serverUrl,
            onValueChange = onServerUrlChange,
            label = "Traccar OsmAnd URL"
        )

        DarkTextField(
            colors = colors,
            value = deviceId,
            onValueChange = onDeviceIdChange,
            label = "Device ID"
        )

        // Selection is by exact string match, so a stored value outside the options list leaves
        // every chip unselected.
        SettingChoice(
            colors = colors,
            title = "Theme",
            value = uiTheme,
            options = listOf("Dark", "Light"),
            onChange = onThemeChange
        )

        // convertSpeed only checks for "mph"; "kmh" and any other value show the speed in km/h
        // unchanged.
        SettingChoice(
            colors = colors,
            title = "Speed unit",
            value = speedUnit,
            options = listOf("mph", "kmh"),
            onChange = onSpeedUnitChange
        )

        SettingChoice(
            colors = colors,
            title = "Trip type",
            value = tripType,
            options = listOf("Personal", "Business", "Commute"),
            onChange = onTripTypeChange
        )

        GlassCard(colors = colors) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Debug mode", color = colors.text, fontSize = 14.sp)
                Switch(checked = debugMode, onCheckedChange = onDebugChange)
            }
        }

        Button(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.buttonText)
        ) {
            Text("Back", fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Used in both themes; all of its colours come from the palette passed in.
 */
@Composable
fun DarkTextField(
    colors: UiColors,
    value: String,
    onValueChange: (String) -> Unit,
    label: String
) {
    // singleLine stops Enter from adding a newline to the URL or device ID.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
            focusedContainerColor = colors.card,
            unfocusedContainerColor = colors.card,
            cursorColor = colors.accent,
            focusedBorderColor = colors.accent,
            unfocusedBorderColor = colors.cardBorder,
            focusedLabelColor = colors.accent,
            unfocusedLabelColor = colors.muted
        )
    )
}

@Composable
fun SettingChoice(
    colors: UiColors,
    title: String,
    value: String,
    options: List<String>,
    onChange: (String) -> Unit
) {
    // The chips are laid out in one Row without wrapping, so long or numerous options share a
    // single line.
    GlassCard(colors = colors) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = colors.text, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                options.forEach { option ->
                    val selected = value == option
                    // Tapping an already selected chip still calls onChange with the same value,
                    // which rewrites the same preference.
                    FilterChip(
                        selected = selected,
                        onClick = { onChange(option) },
                        label = { Text(option, fontSize = 13.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = colors.cardAlt,
                            labelColor = colors.text,
                            selectedContainerColor = colors.accent,
                            selectedLabelColor = colors.buttonText
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = selected,
                            borderColor = colors.cardBorder,
                            selectedBorderColor = colors.accent
                        )
                    )
                }
            }
        }
    }
}

@Composable
fun StatusCard(colors: UiColors, state: GpsUiState) {
    val running = state.serviceRunning
    // The status is binary on serviceRunning, which is false until the first broadcast arrives.
    val txt = if (running) "ARMED / RUNNING" else "STOPPED"
    val col = if (running) colors.success else colors.danger

    GlassCard(colors = colors) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Status", color = colors.muted, fontSize = 12.sp)
            Text(txt, color = col, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // lastFix is shown exactly as broadcast, and it is "-" before any update.
            Text("Last fix: ${state.lastFix}", color = colors.muted, fontSize = 13.sp)
        }
    }
}

@Composable
fun SpeedCard(colors: UiColors, speed: String, unit: String) {
    // The shadow and border use the same 28dp rounded shape as the card, so the outline follows
    // its corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(18.dp, RoundedCornerShape(28.dp))
            .border(1.dp, colors.cardBorder, RoundedCornerShape(28.dp)),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardAlt)
    ) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(speed, color = colors.text, fontSize = 56.sp, fontWeight = FontWeight.Bold)
            // The unit is shown uppercased, so "mph" becomes "MPH".
            Text(unit.uppercase(), color = colors.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun InfoGrid(colors: UiColors, state: GpsUiState, selectedTripType: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        InfoRow(colors, "Selected type", selectedTripType)
        // A positive tripId counts as an active trip. The receiver's default of 0 shows "None".
        InfoRow(colors, "Active trip", if (state.tripId > 0) "#${state.tripId}" else "None")
        InfoRow(colors, "Queue", "${state.queueCount} pending")
        InfoRow(colors, "Latitude", state.lat)
        InfoRow(colors, "Longitude", state.lon)
        // The unit suffix is added unconditionally, so a missing accuracy reads "- m".
        InfoRow(colors, "Accuracy", "${state.accuracy} m")
    }
}

@Composable
fun InfoRow(colors: UiColors, label: String, value: String) {
    GlassCard(colors = colors, padding = 13) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(label, color = colors.muted, fontSize = 13.sp)
            Text(value, color = colors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun DebugCard(
    colors: UiColors,
    serverUrl: String,
    deviceId: String,
    rawSpeedKmh: String,
    tripId: Long,
    activeTripType: String,
    selectedTripType: String,
    queueCount: Int
) {
    val context = LocalContext.current
    // These reads happen during composition and are not observable state. The values refresh only
    // when DebugCard recomposes, for instance when a new broadcast replaces gpsState.
    val lastUploadStatus = AppPrefs.getLastUploadStatus(context)
    val lastUploadMessage = AppPrefs.getLastUploadMessage(context)
    val lastUploadTime = AppPrefs.getLastUploadTime(context)
    // A stored time of 0 means no upload has been recorded. Otherwise the epoch milliseconds are
    // formatted as a 24-hour clock in the device's default time zone.
    val lastUploadDisplay = if (lastUploadTime == 0L) {
        "Never"
    } else {
        SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date(lastUploadTime))
    }

    GlassCard(colors = colors) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Debug", color = colors.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            DebugLine(colors, "Server", serverUrl)
            DebugLine(colors, "Device ID", deviceId)
            DebugLine(colors, "Raw speed", "$rawSpeedKmh km/h")
            DebugLine(colors, "Trip ID", tripId.toString())
            // During an active trip this shows the type the service reported. Otherwise it shows
            // the currently selected type as the next one.
            DebugLine(colors, "Trip type", if (tripId > 0) activeTripType else "No active trip / next: $selectedTripType")
            DebugLine(colors, "Queue", queueCount.toString())
            Divider(color = colors.cardBorder)
            // The status string picks the colour: "OK" uses success, "ERROR" or "FAILED" uses
            // danger, and anything else, including empty, stays muted.
            val uploadColor = when (lastUploadStatus) {
                "OK" -> colors.success
                "ERROR", "FAILED" -> colors.danger
                else -> colors.muted
            }
            Text("Last upload: $lastUploadStatus", color = uploadColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            DebugLine(colors, "Upload time", lastUploadDisplay)
            DebugLine(colors, "Upload message", lastUploadMessage)
        }
    }
}

@Composable
fun DebugLine(colors: UiColors, label: String, value: String) {
    Text("$label: $value", color = colors.muted, fontSize = 12.sp)
}

/**
 * Padding is taken in dp as an Int; it defaults to 16, and InfoRow passes 13. The border uses the
 * card's 20dp shape so the outline follows the rounded corners.
 */
@Composable
fun GlassCard(
    colors: UiColors,
    padding: Int = 16,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, colors.cardBorder, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.card)
    ) {
        Column(Modifier.padding(padding.dp), verticalArrangement = Arrangement.Top) {
            content()
        }
    }
}

/**
 * Returns the speed as text with one decimal place, or "-" when the input is not a number.
 * toFloatOrNull expects a dot as the decimal separator, so "-" and empty text both end here.
 */
fun convertSpeed(speedKmhText: String, unit: String): String {
    val kmh = speedKmhText.toFloatOrNull() ?: return "-"
    // For mph, "50" gives 50 × 0.621371 ≈ 31.07, shown as "31.1". For any other unit, "50" is just
    // reformatted as "50.0". format uses the default locale, so the decimal separator can be a
    // comma.
    return if (unit == "mph") {
        // km/h to mph
        "%.1f".format(kmh * 0.621371f)
    } else {
        "%.1f".format(kmh)
    }
}
