/*
 * Runs as a WorkManager coroutine worker on the IO dispatcher, uploading queued location points
 * for the logged-in account. It initialises TokenStore and NetworkModule before reading login
 * state, loads that uid's points from PendingLocationQueue and sends them one at a time. A point
 * leaves the queue on success or on a non-retryable error. The first retryable error stops the
 * loop. The run asks for a retry whenever points remain queued.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.service.DriverLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocationSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        TokenStore.init(applicationContext)
        NetworkModule.init(applicationContext)
        val uid = TokenStore.uid
        // With no logged-in user there is nothing to send, so the run ends as success without
        // touching any queue.
        if (!TokenStore.isLoggedIn() || uid <= 0L) return@withContext Result.success()
        var shouldRetry = false

        // A load that fails on queue state ends the run as failure, so this run is not retried.
        val points = try {
            PendingLocationQueue.load(applicationContext, uid)
        } catch (_: OfflineQueueStateException) {
            return@withContext Result.failure()
        }
        for (point in points) {
            // Stop uploading once the account has changed or logged out.
            if (!TokenStore.isLoggedIn() || TokenStore.uid != uid) {
                // Points not yet sent stay queued for the uid they were loaded under.
                return@withContext Result.success()
            }
            val result = runCatching { syncOne(point) }
            if (result.isSuccess) {
                PendingLocationQueue.remove(applicationContext, point.id, uid)
            }

            val error = result.exceptionOrNull()
            if (error != null) {
                // A retryable error keeps the point queued and ends the loop, so later points are
                // not sent ahead of it.
                if (error.isRetryableOfflineSyncError()) {
                    shouldRetry = true
                } else {
                    // Non-retryable errors drop the point so it cannot block the points behind it.
                    PendingLocationQueue.remove(applicationContext, point.id, uid)
                }
            }
            if (shouldRetry) break
        }

        // Re-reading the count catches points queued during this run: three sent and one new point
        // added still gives retry.
        if (shouldRetry || PendingLocationQueue.count(applicationContext, uid) > 0) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    /**
     * Throws TerminalSyncException when the stored point fails the trust check; errors from the
     * upload call propagate to doWork.
     */
    @Throws(TerminalSyncException::class)
    private suspend fun syncOne(point: PendingLocationPoint) {
        // Checked again at upload time; freshness is judged at capture time, since a queued point
        // is old by design and carries its own capturedAt.
        if (!DriverLocation.isTrustedTrackingSnapshot(
                point.lat,
                point.lng,
                point.timestamp,
                point.accuracy,
                point.mockLocation,
                point.timestamp
            )
        ) {
            throw TerminalSyncException("invalid or stale location point")
        }
        val sample = DriverLocationSample(
            lat = point.lat,
            lng = point.lng,
            accuracyMeters = point.accuracy,
            capturedAtMillis = point.timestamp,
            mockLocation = point.mockLocation
        )
        // Adds the point's speed, bearing and altitude to the heartbeat payload built from the
        // sample.
        NetworkModule.driverApi.reportLocation(
            DriverLocationPayload.heartbeat(sample) + mapOf(
                "speed" to point.speed,
                "bearing" to point.bearing,
                "altitude" to point.altitude
            )
        )
    }
}
