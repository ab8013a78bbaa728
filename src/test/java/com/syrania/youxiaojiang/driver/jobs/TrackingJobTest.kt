/*
 * Runs LocationService, the tracking monitor and LocationSyncWorker against the test backend, with
 * fixes injected through DeviceHost. The monitor's phase moves to REPORTED when a fix reaches the
 * server and to QUEUED when sending fails and the point goes into PendingLocationQueue. The queue
 * is later emptied by the sync worker. Without a session or precise location, the service still
 * enters the foreground, then stops itself and takes the driver offline.
 */
package com.syrania.youxiaojiang.driver.jobs

import android.Manifest
import android.app.Notification
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.DeviceHost
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.R
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample
import com.syrania.youxiaojiang.driver.data.offline.LocationSyncWorker
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationPoint
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationQueue
import com.syrania.youxiaojiang.driver.data.ws.ChatWs
import com.syrania.youxiaojiang.driver.service.LocationService
import com.syrania.youxiaojiang.driver.service.TrackingPhase
import com.syrania.youxiaojiang.driver.service.driverTrackingMonitor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Background tracking reports trusted fixes; a point whose report failed is queued and uploaded later. */
@RunWith(AndroidJUnit4::class)
class TrackingJobTest {
    /**
     * Reads the shared tracking monitor, which holds the phase of the most recently handled fix.
     */
    private val phase get() = driverTrackingMonitor.state.value.phase

    /**
     * Keeps the controller so tearDown can destroy a service that a test started.
     */
    private var service: ServiceController<LocationService>? = null

    /**
     * Creates the service and delivers one start command with flags 0 and start id 1, then returns
     * the service instance.
     */
    private fun startService(): LocationService =
        Robolectric.buildService(LocationService::class.java).also { service = it }.create().startCommand(0, 1).get()

    @After fun tearDown() {
        service?.destroy()
        Backend.reset()
        ChatWs.resetRuntimeAfterTest()
    }

    /**
     * Pairs the position the server currently holds for the driver, so it can be compared with the
     * injected fix.
     */
    private fun serverPosition() = runBlocking { NetworkModule.driverP1Api.status() }.let { it["currentLat"] to it["currentLng"] }

    @Test fun fixesAreReportedAndAPointThatCouldNotBeSentIsUploadedLater() {
        DriverSteps.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        DriverSteps.startWithStoredSession()
        val service = startService()
        // A started tracking service must show its own title and icon in the foreground
        // notification.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(DriverSteps.app.getString(R.string.loc_service_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)

        DeviceHost.fix(31.2301, 121.4701)
        DriverSteps.waitUntil("fix reported") { phase == TrackingPhase.REPORTED }
        assertEquals(31.2301 to 121.4701, serverPosition())

        // With the backend down, the next fix cannot be reported and is stored as exactly one
        // queued point.
        Backend.stop()
        DeviceHost.fix(31.2402, 121.4802)
        DriverSteps.waitUntil("point queued") { phase == TrackingPhase.QUEUED }
        assertEquals(1, PendingLocationQueue.count(DriverSteps.app))

        Backend.reset()
        // Once the backend is back, the scheduled location sync uploads the queued point, so the
        // server ends at the second fix.
        DriverSteps.runScheduledWork("yxj_pending_location_sync")
        assertEquals(0, PendingLocationQueue.count(DriverSteps.app))
        assertEquals(31.2402 to 121.4802, serverPosition())
    }

    @Test fun withoutPreciseLocationTheServiceFailsClosedAndTakesTheDriverOffline() {
        // Started as a foreground service, it enters the foreground before it stops: without a session too.
        val loggedOut = startService()
        // Without a session, the service stops itself, but only after it has posted a foreground
        // notification.
        assertTrue(shadowOf(loggedOut).isStoppedBySelf)
        assertTrue(shadowOf(loggedOut).lastForegroundNotification != null)

        DriverSteps.startWithStoredSession()
        // Going online first lets the test check that the service's failure turns isOnline back to
        // false.
        runBlocking { NetworkModule.driverP1Api.goOnline(DriverLocationPayload.online(DriverLocationSample(31.23, 121.47, 8f, System.currentTimeMillis(), false), 10)) }
        val service = startService()
        // No location permission was granted in this test, so the service must stop itself with an
        // error.
        DriverSteps.waitUntil("service stopped") { shadowOf(service).isStoppedBySelf }
        assertEquals(TrackingPhase.ERROR, phase)
        assertEquals("精确定位权限不可用", driverTrackingMonitor.state.value.problem)
        assertEquals(false, runBlocking { NetworkModule.driverP1Api.status() }["isOnline"])
        assertTrue(shadowOf(service).lastForegroundNotification != null)
    }

    @Test fun aPointQueuedLongAgoIsStillUploadedWhileAMockOneIsDropped() {
        DriverSteps.startWithStoredSession()
        // Ten minutes is far past the 120 s tracking freshness limit, yet a queued point is still
        // uploaded.
        val tenMinutesAgo = System.currentTimeMillis() - 600_000L
        fun point(lat: Double, at: Long, mock: Boolean) =
            PendingLocationPoint(lat = lat, lng = 121.49, accuracy = 8f, speed = 0f, bearing = 0f, altitude = 0.0, timestamp = at, mockLocation = mock)
        PendingLocationQueue.enqueue(DriverSteps.app, point(31.25, tenMinutesAgo, mock = false))
        // The mock point is one second newer but is dropped, so the server ends at 31.25 and not
        // at 31.26.
        PendingLocationQueue.enqueue(DriverSteps.app, point(31.26, tenMinutesAgo + 1_000L, mock = true))
        val result = runBlocking { TestListenableWorkerBuilder<LocationSyncWorker>(DriverSteps.app).build().doWork() }
        // Dropping the mock point does not make the worker fail or retry.
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(0, PendingLocationQueue.count(DriverSteps.app))
        assertEquals(31.25 to 121.49, serverPosition())
    }
}
