/*
 * Queues a start event and a cancel event with the current session and runs the scheduled
 * TaskEventSyncWorker. Then it checks through the API that the server applied both. Each event
 * carries a requestId, and the server treats a repeated requestId as the same request.
 */
package com.syrania.youxiaojiang.driver.jobs

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.data.ws.ChatWs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Queued start and cancel events reach the server through TaskEventSyncWorker. */
@RunWith(AndroidJUnit4::class)
class TaskEventSyncJobTest {
    @Before fun setUp() = DriverSteps.startWithStoredSession()

    @After fun tearDown() = ChatWs.resetRuntimeAfterTest()

    @Test fun queuedStartAndCancelAreSentWithTheirRequestIds() {
        val start = PendingTaskEvent(taskId = 3101L, type = "start")
        val cancel = PendingTaskEvent(taskId = 3102L, type = "cancel", reason = "车辆故障")
        // Each event is tied to the session that was current when it was queued.
        PendingTaskEventQueue.enqueue(DriverSteps.app, start, TokenStore.captureSession())
        PendingTaskEventQueue.enqueue(DriverSteps.app, cancel, TokenStore.captureSession())

        DriverSteps.runScheduledWork("yxj_pending_task_event_sync")
        // A sum of 0 means no event is left pending and none ended up in the failed list.
        assertEquals(0, PendingTaskEventQueue.count(DriverSteps.app) + PendingTaskEventQueue.failedCount(DriverSteps.app))
        runBlocking {
            val ongoing = NetworkModule.driverP1Api.ongoing().map { it.id }
            // After the cancel event is sent, task 3102 is no longer in the ongoing list.
            assertTrue(3102L !in ongoing)
            assertNotNull(NetworkModule.driverP1Api.taskDetail(3101L).task.startedAt)
            // the server has this request id already: it answers again instead of refusing a second start
            assertNotNull(NetworkModule.driverP1Api.start(3101L, start.requestId).startedAt)
        }
    }
}
