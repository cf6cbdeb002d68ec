/*
 * Checks the tracking service end to end under Robolectric. AppHost starts the logger through the
 * screen and feeds simulated fixes to the service. The tests then read the notification, the
 * location listeners and the SQLite tables that PointStore keeps. later() moves the main looper's
 * clock, which is how the trip and heartbeat time rules are reached. Each test has a fresh AppHost
 * and a MockWebServer whose URL is stored as the server.
 */
package dev.eltator.huaweitriplogger

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val server = MockWebServer()
    private val host = AppHost()
    private val locations = host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @After
    fun shutDown() = server.shutdown()

    private fun startLogger(grant: Boolean = true) = host.startLogger(server.url("/").toString(), grant)

    /**
     * Moves the main looper's clock forward by the duration, running the tasks that fall due on
     * the way.
     */
    private fun later(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun fix(speed: Float, accuracy: Float = 5f, lat: Double = 52.1) = host.fix(host.location(speed, accuracy, lat))

    /**
     * Big text of the notification posted under id 1001; null when none is posted, as after a
     * stop.
     */
    private fun notification(): String? = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        .getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()

    /**
     * Each row comes back as strings, so a REAL 52.1 reads as "52.1" and a NULL column stays null.
     */
    private fun rows(sql: String): List<List<String?>> =
        PointStore(host.app).readableDatabase.rawQuery(sql, null).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map(c::getString) else null }.toList()
        }

    @Test
    fun startArmsTheLoggerWithNotificationAndUpdates() {
        startLogger()
        val posted = shadowOf(host.service!!.get()).lastForegroundNotification
        // Tapping the foreground notification must open MainActivity, checked through the intent
        // saved in its PendingIntent.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        assertEquals("Tracking armed. Waiting for vehicle movement...", notification())
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
        assertTrue(host.texts().containsAll(listOf("ARMED / RUNNING", "Last fix: waiting")))
    }

    @Test
    fun startWithoutPermissionSaysSoAndAsksNoUpdates() {
        startLogger(grant = false)
        assertEquals("Location permission missing", notification())
        assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
    }

    @Test
    fun movingFixOpensTripOfChosenTypeAndIsShown() {
        AppPrefs.setServerUrl(host.app, server.url("/").toString())
        host.grantLocation()
        host.launch()
        host.click("Menu")
        host.click("kmh")
        host.click("Commute")
        host.click("Back")
        host.click("Start logger")
        host.runServices()
        fix(speed = 2.5f)
        later(Duration.ofSeconds(10))
        // Ten seconds after the first moving fix comes a second one at 3 m/s. It is shown as 10.8
        // in KMH (3 × 3.6) and stored in the same trip.
        fix(speed = 3f, lat = 52.2)

        // One trip, id 1, of the type chosen before the start, still open since ended_at is null.
        assertEquals(listOf(listOf("1", "Commute", null)), rows("SELECT id, type, ended_at FROM trips"))
        assertEquals(listOf(listOf("1"), listOf("1")), rows("SELECT trip_id FROM points"))
        assertTrue(host.texts().containsAll(listOf("52.200000", "4.300000", "10.8", "KMH", "5.0 m", "#1", "2 pending")))
        assertTrue(notification()!!.startsWith("Trip active #1\nType: Commute"))
    }

    @Test
    fun fusedBatchStoresEveryFix() {
        startLogger()
        // The fused callback is private, so it is read by reflection and fed one batch of two
        // fixes; both must be stored, in order.
        val callback = TrackingService::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(host.service!!.get()) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(host.location(5f), host.location(5f, lat = 52.2))))
        assertEquals(listOf(listOf("52.1"), listOf("52.2")), rows("SELECT lat FROM points ORDER BY id"))
    }

    @Test
    fun poorFixIsRejected() {
        startLogger()
        // An accuracy of 150 m is rejected even at 20 m/s: no point is stored and no trip is
        // opened.
        fix(speed = 20f, accuracy = 150f)
        assertTrue(rows("SELECT id FROM points").isEmpty())
        assertTrue(rows("SELECT id FROM trips").isEmpty())
        assertTrue(notification()!!.startsWith("Rejected poor GPS fix"))
    }

    @Test
    fun tripEndsAfterFiveStillMinutesAndHeartbeatsComeHourly() {
        startLogger()
        fix(speed = 5f)
        // At 295 s after the moving fix, still under five minutes, the trip stays open. Ten
        // seconds more makes 305 s, and the next still fix ends it.
        later(Duration.ofSeconds(295))
        fix(speed = 0f)
        assertEquals(listOf(listOf(null)), rows("SELECT ended_at FROM trips"))

        later(Duration.ofSeconds(10))
        fix(speed = 0f)
        assertNotNull(rows("SELECT ended_at FROM trips")[0][0])
        // The still fix that ends the trip is stored outside any trip, with trip_id 0.
        assertEquals(listOf("1", "1", "0"), rows("SELECT trip_id FROM points ORDER BY id").map { it[0] })
        assertTrue("None" in host.texts())

        // 59 minutes after that fix, a still fix is not stored. At 60 minutes one more still point
        // is kept, again with trip_id 0.
        later(Duration.ofMinutes(59))
        fix(speed = 0f)
        assertEquals(3, rows("SELECT id FROM points").size)
        later(Duration.ofMinutes(1))
        fix(speed = 0f)
        assertEquals(listOf("0", "0"), rows("SELECT trip_id FROM points WHERE id > 2").map { it[0] })
    }

    @Test
    fun stopEndsTripRemovesUpdatesAndStopsService() {
        startLogger()
        fix(speed = 5f)
        host.click("Stop logger")
        host.runServices()

        assertNotNull(rows("SELECT ended_at FROM trips")[0][0])
        assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
        // A fix after the stop must not be stored: the count stays at the one point from before.
        fix(speed = 5f)
        assertEquals(1, rows("SELECT id FROM points").size)
        assertTrue(host.texts().containsAll(listOf("STOPPED", "None")))
        assertNull(notification())
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
        assertFalse(AppPrefs.isTrackingEnabled(host.app))
    }

    @Test
    fun versionOneDatabaseIsUpgradedInPlace() {
        // Builds a version-1 database by hand: a points table with no trip_id column and no trips
        // table.
        SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath("trip_logger.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, speed REAL NOT NULL, bearing REAL NOT NULL, altitude REAL NOT NULL, accuracy REAL NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0)")
            it.execSQL("INSERT INTO points (timestamp, lat, lon, speed, bearing, altitude, accuracy) VALUES (1000, 52.1, 4.3, 0, 0, 0, 5)")
            it.version = 1
        }
        // Opening PointStore must upgrade the file to version 2 in place. The old row stays
        // pending, and the new trips table's first id is 1.
        val store = PointStore(host.app)
        assertEquals(listOf(StoredPoint(1, 0, 1000, 52.1, 4.3, 0f, 0f, 0.0, 5f)), store.getPending())
        assertEquals(1L, store.startTrip(2000, "Business"))
        assertEquals(2, store.readableDatabase.version)
    }
}
