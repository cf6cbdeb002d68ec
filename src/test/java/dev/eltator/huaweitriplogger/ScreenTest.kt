/*
 * Drives the app's screen through AppHost as a user would. A launch must request the location and
 * notification permissions and show the trip screen's labels. Settings changed from the menu must
 * still hold under a second AppHost, which starts the app's process anew. NATIVE graphics lets
 * screenshot() draw real pixels for the theme check.
 */
package dev.eltator.huaweitriplogger

import android.Manifest
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {

    @Test
    fun launchShowsTripScreenAndAsksForPermissions() {
        val host = AppHost().launch()
        // The request is read from the activity's last permission request, and the list comparison
        // makes the order of the three names count.
        val asked = shadowOf(host.activity.get()).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            asked
        )
        assertTrue(host.texts().containsAll(listOf("Menu", "STOPPED", "-", "MPH", "Selected type", "Personal",
            "Active trip", "None", "0 pending", "Latitude", "Longitude", "Accuracy", "Start logger", "Stop logger")))
    }

    @Test
    fun settingsAreKeptAndShownAfterRestart() {
        val host = AppHost().launch()
        host.click("Menu")
        assertTrue("Settings" in host.texts())
        host.type("Traccar OsmAnd URL", "  http://127.0.0.1:5055  ")
        host.type("Device ID", " car-7 ")
        // At pixel (5, 5) the red channel is expected under 50 before Light is chosen and over 200
        // after, so choosing the theme must redraw the window.
        assertTrue(Color.red(host.screenshot().getPixel(5, 5)) < 50)
        host.click("Light")
        assertTrue(Color.red(host.screenshot().getPixel(5, 5)) > 200)
        host.click("kmh")
        host.click("Business")
        host.toggleSwitch()
        host.click("Back")
        // The screen keeps the typed values; what is stored, and shown after a restart, is trimmed.
        assertTrue(host.texts().containsAll(listOf("KMH", "Business", "Debug", "Trip type: No active trip / next: Business",
            "Server:   http://127.0.0.1:5055  ", "Device ID:  car-7 ")))

        // A second AppHost clears the androidx singletons and launches again, so only what was
        // stored survives.
        val again = AppHost().launch()
        assertTrue(again.texts().containsAll(listOf("KMH", "Business", "Server: http://127.0.0.1:5055", "Device ID: car-7")))
        assertEquals("http://127.0.0.1:5055", AppPrefs.getServerUrl(again.app))
        assertEquals("Light", AppPrefs.getUiTheme(again.app))
    }
}
