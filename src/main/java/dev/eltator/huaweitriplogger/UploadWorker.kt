/*
 * Uploads locally stored pending points to a server from a WorkManager coroutine job, marking each
 * point only after its send succeeds. Every outcome is saved to AppPrefs as a status and message.
 * Any failure returns retry, so WorkManager runs the job again.
 */
package dev.eltator.huaweitriplogger

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class UploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val store = PointStore(applicationContext)
        val uploader = TraccarUploader()

        val serverUrl = AppPrefs.getServerUrl(applicationContext)
        val deviceId = AppPrefs.getDeviceId(applicationContext)

        return try {
            // Caps one run at 100 points; any beyond that stay pending.
            val pending = store.getPending(limit = 100)

            if (pending.isEmpty()) {
                AppPrefs.setLastUploadStatus(applicationContext, "OK", "No pending points")
                return Result.success()
            }

            var uploadedCount = 0

            pending.forEach { point ->
                val ok = uploader.uploadPoint(
                    serverBaseUrl = serverUrl,
                    deviceId = deviceId,
                    point = point
                )

                if (ok) {
                    store.markUploaded(point.id)
                    uploadedCount++
                } else {
                    AppPrefs.setLastUploadStatus(
                        applicationContext,
                        "FAILED",
                        "Upload failed at point ${point.id}"
                    )
                    // Stops at the first failed point and leaves the rest of the batch untouched;
                    // points before it were already marked uploaded.
                    return Result.retry()
                }
            }

            AppPrefs.setLastUploadStatus(
                applicationContext,
                "OK",
                "Uploaded $uploadedCount point(s)"
            )

            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            AppPrefs.setLastUploadStatus(
                applicationContext,
                "ERROR",
                e.message ?: "Unknown upload error"
            )
            Result.retry()
        }
    }
}
