/*
 * Tests the upload of stored points to an OsmAnd-style endpoint played by MockWebServer. The first
 * test goes the full way: from a fix, through WorkManager's two unique works, to the request and
 * the debug card. The others run UploadWorker directly through runWorker. They check its Result,
 * the requests sent and the status it records in AppPrefs.
 */
package dev.eltator.huaweitriplogger

import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val server = MockWebServer()
    private val host = AppHost()
    private val store = PointStore(host.app)

    @After
    fun shutDown() = server.shutdown()

    /**
     * Stores the server URL and a device id with a space, then runs one doWork outside
     * WorkManager, with no constraints or retries around it.
     */
    private fun runWorker(): Result {
        AppPrefs.setServerUrl(host.app, server.url("/").toString())
        AppPrefs.setDeviceId(host.app, "car 7")
        return runBlocking { TestListenableWorkerBuilder<UploadWorker>(host.app).build().doWork() }
    }

    @Test
    fun storedPointIsUploadedByWorkManagerAndShownOnDebugCard() {
        // A response is queued for each of the two unique works checked below.
        repeat(2) { server.enqueue(MockResponse()) }
        AppPrefs.setDeviceId(host.app, "car-7")
        AppPrefs.setDebugEnabled(host.app, true)
        host.startLogger(server.url("/").toString())
        val fixTime = System.currentTimeMillis()
        host.fix(host.location(speed = 2.5f, time = fixTime))
        // 2.5 m/s shows as 9.0 km/h (2.5 × 3.6) on the debug card.
        assertTrue(host.texts().containsAll(listOf("Raw speed: 9.0 km/h", "Trip ID: 1", "Trip type: Personal", "Queue: 1")))

        val works = WorkManager.getInstance(host.app)
        for (name in listOf("upload-worker-now", "upload-worker-periodic")) {
            assertEquals(NetworkType.CONNECTED, works.getWorkInfosForUniqueWork(name).get().single().constraints.requiredNetworkType)
        }
        // Polls up to 100 times, idling the main looper and waiting 100 ms each time;
        // firstNotNullOf throws if no request arrives.
        val request = (1..100).firstNotNullOf { host.idle(); server.takeRequest(100, TimeUnit.MILLISECONDS) }
        assertEquals("car-7", request.requestUrl!!.queryParameter("id"))
        assertEquals("52.1", request.requestUrl!!.queryParameter("lat"))
        assertEquals(java.time.Instant.ofEpochMilli(fixTime).toString(), request.requestUrl!!.queryParameter("timestamp"))
        // The speed parameter is in knots: 2.5 m/s × 1.9438 ≈ 4.8596.
        assertEquals(4.8596, request.requestUrl!!.queryParameter("speed")!!.toDouble(), 0.001)
        // The periodic work's first run starts at once too: both end before the status is read.
        (1..200).first {
            // Up to 200 polls of 50 ms each; first throws if the works never reach that state.
            Thread.sleep(50)
            works.getWorkInfosForUniqueWork("upload-worker-now").get().single().state == WorkInfo.State.SUCCEEDED &&
                works.getWorkInfosForUniqueWork("upload-worker-periodic").get().single().nextScheduleTimeMillis > fixTime + 60_000
        }
        assertEquals(0, store.pendingCount())
        assertEquals("OK", AppPrefs.getLastUploadStatus(host.app))

        host.launch()
        // Formatted in the default time zone, as the screen is expected to show it.
        val time = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date(AppPrefs.getLastUploadTime(host.app)))
        assertTrue(host.texts().containsAll(listOf("Server: ${server.url("/")}", "Device ID: car-7", "Last upload: OK",
            "Upload time: $time", "Upload message: ${AppPrefs.getLastUploadMessage(host.app)}")))
    }

    @Test
    fun workerSendsOldestHundredFirstThenReportsEmptyQueue() {
        repeat(101) { server.enqueue(MockResponse()) }
        // Inserted newest first, so insertion order is the reverse of time order: the point at lat
        // i has time i × 1000 ms.
        for (i in 101 downTo 1) store.insertLocation(host.location(2.5f, lat = i.toDouble(), time = i * 1000L), 0)

        assertEquals(Result.success(), runWorker())
        // The first request carries lat 1.0 at 1000 ms, the oldest point though inserted last. The
        // id's space comes back decoded.
        val first = server.takeRequest().requestUrl!!
        assertEquals("car 7", first.queryParameter("id"))
        assertEquals("1.0", first.queryParameter("lat"))
        assertEquals("4.3", first.queryParameter("lon"))
        assertEquals("1970-01-01T00:00:01Z", first.queryParameter("timestamp"))
        assertEquals("2.0", server.takeRequest().requestUrl!!.queryParameter("lat"))
        // Only 100 of the 101 points go out in one run; the newest, lat 101.0, stays pending.
        assertEquals(100, server.requestCount)
        assertEquals(listOf(101.0), store.getPending().map { it.lat })
        assertEquals("OK" to "Uploaded 100 point(s)", AppPrefs.getLastUploadStatus(host.app) to AppPrefs.getLastUploadMessage(host.app))

        // With the queue emptied by hand, a run still succeeds and reports that there was nothing
        // to send.
        store.markUploaded(store.getPending().single().id)
        assertEquals(Result.success(), runWorker())
        assertEquals("OK" to "No pending points", AppPrefs.getLastUploadStatus(host.app) to AppPrefs.getLastUploadMessage(host.app))
    }

    @Test
    fun serverErrorIsRecordedAndRetried() {
        server.enqueue(MockResponse().setResponseCode(500))
        store.insertLocation(host.location(2.5f, time = 1000), 0)

        // A 500 answer gives retry and leaves the point pending for the next run.
        assertEquals(Result.retry(), runWorker())
        assertEquals("ERROR" to "HTTP 500", AppPrefs.getLastUploadStatus(host.app) to AppPrefs.getLastUploadMessage(host.app))
        assertEquals(1, store.pendingCount())
    }
}
