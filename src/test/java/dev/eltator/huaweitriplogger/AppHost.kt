package dev.eltator.huaweitriplogger

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The host's part, as Android would play it: it starts the app from the manifest's launcher entry,
 * creates the manifest's content provider, runs the services that the app starts, and reads and
 * drives the Compose screen through its semantics tree.
 */
class AppHost {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var activity: ActivityController<out Activity>
    var service: ServiceController<TrackingService>? = null

    init {
        // Robolectric's clock starts near 1970: the device's clock is set to the wall clock's time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        // The app runs in its default process, named after its package, where WorkManager runs work at once.
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
        // The device's network is up and validated, as WorkManager's network constraint asks.
        val network = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Each test is a new start of the app's process, but Robolectric keeps androidx's singletons.
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    /** The user grants location, and the device's GPS and network location are on. */
    fun grantLocation() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /** The user starts the logger from a new launch; points stored from here go to [serverUrl], on this machine. */
    fun startLogger(serverUrl: String, grant: Boolean = true) {
        AppPrefs.setServerUrl(app, serverUrl)
        if (grant) grantLocation()
        launch()
        click("Start logger")
        runServices()
    }

    fun location(speed: Float, accuracy: Float = 5f, lat: Double = 52.1, time: Long = System.currentTimeMillis()) =
        Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat
            it.longitude = 4.3
            it.speed = speed
            it.accuracy = accuracy
            it.time = time
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

    /** A GPS fix reaches the device. */
    fun fix(location: Location) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    fun launch(): AppHost {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        val activityClass = Class.forName(info.name).asSubclass(Activity::class.java)
        activity = Robolectric.buildActivity(activityClass, launcher.setClassName(app, info.name)).setup()
        idle()
        return this
    }

    /** Runs each start command that the app has sent since, on the one service instance. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service = (service ?: Robolectric.buildService(TrackingService::class.java, intent).create())
                .withIntent(intent).startCommand(0, 1)
        }
        idle()
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** What the screen shows; needs NATIVE graphics. */
    fun screenshot(): Bitmap {
        val view = activity.get().window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.get().window.decorView)!!.semanticsOwner.getAllSemanticsNodes(merged)
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text)

    fun texts(): List<String> = nodes(false).flatMap { it.texts() }

    private fun node(label: String) = nodes(true).first { label in it.texts() }

    fun click(label: String) {
        node(label).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun toggleSwitch() {
        nodes(true).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
