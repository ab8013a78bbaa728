/*
 * Checks the sync center screen on a device whose offline queues were filled before the app
 * starts. The queues hold one task event, one location point and two photos, one of which is
 * marked failed. `setUp` signs in first and then fills the task-event, location and photo queues.
 * `openSyncCenter` reaches the screen through the Ongoing tab's Sync entry and returns the
 * launched scenario. Each test then checks the counts, the photo list and the schedule button, or
 * follows the links that lead out of the screen.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationPoint
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The sync center counts what waits on this device, lists the photos and schedules every queue. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1000dp")
class SyncCenterTest {
    /**
     * An empty compose rule starts no activity of its own; it only drives whatever
     * `DriverSteps.launch` opens, so every test must launch before touching nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Builds a queued photo backed by a real temp `.jpg` on disk, owned by the uid of the session
     * captured at call time, so it must only be called after `storedSession` has run.
     */
    private fun photo(taskId: Long, type: String) = PendingEvidence(
        ownerUid = TokenStore.captureSession().ownerUid, taskId = taskId, type = type,
        localImagePath = File.createTempFile("evidence", ".jpg").path, uploadedUrl = null, uploadReceiptToken = null,
        lat = 31.23, lng = 121.47, remark = null, codCollected = false, codReceivedAmount = null, codCollectionReference = null,
    )

    @Before
    fun setUp() {
        // Must come first, because the task event and `photo()` both read
        // `TokenStore.captureSession()`.
        DriverSteps.storedSession()
        // This single start event for task 3101 is what the screen later shows as "待同步任务：1".
        PendingTaskEventQueue.enqueue(app, PendingTaskEvent(taskId = 3101L, type = "start"), TokenStore.captureSession())
        // One location point gives "待补传位置：1".
        PendingLocationQueue.enqueue(app, PendingLocationPoint(lat = 31.23, lng = 121.47, accuracy = 8f, speed = 0f, bearing = 0f, altitude = 0.0, timestamp = 1L))
        // Task 3103's delivery photo stays pending and is the one counted in "待上传凭证：1".
        PendingEvidenceQueue.enqueue(app, photo(3103L, "delivery"))
        // Task 3102's pickup photo is enqueued and then marked failed; the test expects it under
        // "需处理失败项：1" and not in the upload count.
        photo(3102L, "pickup").also { PendingEvidenceQueue.enqueue(app, it); PendingEvidenceQueue.markFailed(app, it, "网络异常") }
    }

    /**
     * Waiting for the task count, not only the title, ensures the queues have been read before any
     * assertion; the scenario is returned so callers close it with `use`.
     */
    private fun openSyncCenter() = DriverSteps.launch(rule).also {
        rule.onNodeWithText("进行中").performClick()
        DriverSteps.waitFor(rule, "同步")
        rule.onNodeWithText("同步").performClick()
        DriverSteps.waitFor(rule, "待同步任务：1")
    }

    @Test
    fun countsAndScheduleEveryQueue() {
        openSyncCenter().use {
            listOf("待上传凭证：1", "待补传位置：1", "需处理失败项：1").forEach { rule.onNodeWithText(it).assertExists() }
            // `performScrollTo` fails when the node is missing, so these two lines also prove that
            // both photos are listed, including the failed one.
            rule.onNodeWithText("任务 #3103 · 送达照片").performScrollTo()
            rule.onNodeWithText("任务 #3102 · 取货照片").performScrollTo()
            rule.onNodeWithText("安排当前账号补传").performClick()
            // Substring match, because the confirmation text carries more than the three queue
            // names.
            DriverSteps.waitFor(rule, "已确认安排：任务、凭证、位置", substring = true)
        }
    }

    @Test
    fun linksOpenThePhotoTaskAndTheOngoingTab() {
        openSyncCenter().use {
            // The link leaves the sync center for the Ongoing tab, so the test must re-enter
            // through Sync to reach the photo links.
            rule.onNodeWithText("去进行中核对").performClick()
            DriverSteps.waitFor(rule, "同步")
            rule.onNodeWithText("同步").performClick()
            DriverSteps.waitFor(rule, "任务 #3103 · 送达照片")
            // Index 0 because each listed photo carries this link text; the check passes once the
            // "同步中心" title is gone, meaning another screen replaced it.
            rule.onAllNodesWithText("查看结算或退货进度")[0].performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("同步中心").fetchSemanticsNodes().isEmpty() }
        }
    }
}
