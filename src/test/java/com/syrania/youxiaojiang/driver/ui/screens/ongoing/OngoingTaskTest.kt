/*
 * Runs the ongoing list's task actions. search narrows the list by task number, and each test
 * checks the toast and then the server's record through DriverSteps.api or driverP1Api. Start must
 * leave the local event queue empty and enqueue the unique sync work, arrival needs a location
 * first, and releasing a task sends the typed reason or the default. Call and navigate hand off
 * intents. The last two tests cover events the server refused, which stay in
 * PendingTaskEventQueue.failed until discarded after a server check, and a corrupt stored queue,
 * which locks tasks until its integrity lock is released the same way.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.syrania.youxiaojiang.driver.DeviceHost
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The ongoing worklist and its task actions, failed events and queue-integrity locks. */
@RunWith(AndroidJUnit4::class)
class OngoingTaskTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    private fun search(text: String) {
        // Waiting for a known row first means the list has loaded before the search field is
        // filled.
        DriverSteps.waitFor(rule, "YXJ3104")
        // Replacement, so a later search overwrites the earlier text instead of appending to it.
        rule.onNodeWithText("搜索单号、商户、地址、电话").performTextReplacement(text)
    }

    @Test
    fun startIsQueuedThenSyncedAndTheServerRecordsIt() {
        // The WorkManager that the manifest's androidx.startup entry creates at process start, as on a device.
        WorkManagerImpl.setDelegate(null)
        DeviceHost.startProviders()
        DriverSteps.launch(rule, "进行中").use {
            search("YXJ3101")
            DriverSteps.tap(rule, "出发")
            DriverSteps.waitForToast(rule, "已出发，正在前往取货")
            DriverSteps.waitFor(rule, "上传取货凭证")
            assertNotNull(DriverSteps.api { taskDetail(3101) }.task.startedAt)
            // The local queue is empty once the start has reached the server, yet the unique work
            // named yxj_pending_task_event_sync must still have been enqueued.
            assertTrue(PendingTaskEventQueue.load(DriverSteps.app).isEmpty())
            assertTrue(WorkManager.getInstance(DriverSteps.app).getWorkInfosForUniqueWork("yxj_pending_task_event_sync").get().isNotEmpty())
        }
    }

    @Test
    fun arrivedNeedsAFixThenTheServerRecordsIt() {
        DriverSteps.launch(rule, "进行中").use {
            search("YXJ3103")
            DriverSteps.tap(rule, "确认到达")
            // Without a location the arrival is refused. After DeviceHost.fix() supplies one, the
            // same tap succeeds.
            DriverSteps.waitForToast(rule, "未获取到精确定位")
            DeviceHost.fix()
            DriverSteps.tap(rule, "确认到达")
            DriverSteps.waitForToast(rule, "已到达，请上传送达凭证")
            DriverSteps.waitFor(rule, "上传送达凭证")
            assertEquals("arrived", DriverSteps.api { taskDetail(3103) }.task.status)
        }
    }

    @Test
    fun cancelSendsTheReasonAndAnEmptyReasonSendsTheDefault() {
        DriverSteps.launch(rule, "进行中").use {
            search("YXJ3101")
            DriverSteps.tap(rule, "释放任务")
            rule.onNodeWithText("释放原因（可不填）").performTextInput("车坏了")
            rule.onNodeWithText("确认释放").performClick()
            DriverSteps.waitForToast(rule, "任务已释放并退回广场")

            // The reason field is left empty for 3102, so the server should store its default
            // remark.
            rule.onNodeWithText("搜索单号、商户、地址、电话").performTextReplacement("YXJ3102")
            DriverSteps.tap(rule, "释放任务")
            rule.onNodeWithText("确认释放").performClick()
            // No toast is awaited for this release. The test instead polls the server's ongoing
            // list until 3102 has left it.
            rule.waitUntil(30_000) { DriverSteps.api { ongoing() }.none { it.id == 3102L } }
        }
        // Fetches all tasks, keeps the canceled ones and maps id to remark, so each release is
        // checked by the remark stored for it.
        val remarks = runBlocking { NetworkModule.driverP1Api.myTasks("all") }
            .filter { it.status == "canceled" }.associate { it.id to it.remark }
        assertEquals("车坏了", remarks[3101L])
        assertEquals("配送员主动释放任务", remarks[3102L])
    }

    @Test
    fun callAndNavigateHandTheTaskToTheDialerAndAMapApp() {
        DriverSteps.launch(rule, "进行中").use {
            search("YXJ3101")
            DriverSteps.tap(rule, "联系客户")
            val dial = shadowOf(DriverSteps.app).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:13911110101", dial.dataString)
            DriverSteps.tap(rule, "去取货")
            val map = shadowOf(DriverSteps.app).nextStartedActivity
            // The map intent is addressed to one package and carries the pickup point's
            // coordinates in its data.
            assertEquals("com.autonavi.minimap", map.`package`)
            assertTrue(map.dataString!!.contains("lat=31.232&lon=121.476"))
        }
    }

    @Test
    fun aRejectedStartCanBeRetriedAndThenDiscardedAfterTheServerCheck() {
        DriverSteps.launch(rule, "进行中").use {
            search("YXJ3101")
            // Another device already started the task, so the server rejects this start.
            DriverSteps.api { start(3101, DriverRequestId.newId()) }
            DriverSteps.tap(rule, "出发")
            DriverSteps.waitForToast(rule, "服务端未确认本次操作")
            DriverSteps.waitFor(rule, "重试失败操作")

            // Clearing the shown toasts means the same text can be found again only if the retry
            // raises it.
            ShadowToast.reset()
            DriverSteps.tap(rule, "重试失败操作")
            DriverSteps.waitForToast(rule, "服务端未确认本次操作")
            // The retry leaves exactly one failed event rather than adding a second.
            assertEquals(1, PendingTaskEventQueue.failed(DriverSteps.app).size)
            // Lets the screen settle after the retry before the discard button is tapped.
            DriverSteps.settle(rule)

            DriverSteps.tap(rule, "核对后放弃")
            // The discard dialog shows the server's current status for the task before anything is
            // cleared locally.
            DriverSteps.waitFor(rule, "服务端当前状态：accepted", substring = true)
            rule.onNodeWithText("确认放弃").performClick()
            DriverSteps.waitForToast(rule, "本机失败记录已清除")
            // After the discard, the task shows its pickup step again.
            DriverSteps.waitFor(rule, "上传取货凭证")
            assertTrue(PendingTaskEventQueue.failed(DriverSteps.app).isEmpty())
        }
    }

    @Test
    fun aCorruptQueueLocksTasksUntilResolvedAfterTheServerCheck() {
        // Writes an unparseable value under the events key of the queue's preferences. commit
        // writes it synchronously, so it is already stored when the app launches.
        DriverSteps.app.getSharedPreferences("yxj_driver_offline_queue", Context.MODE_PRIVATE)
            .edit().putString("pending_task_events", "{broken").commit()
        DriverSteps.launch(rule, "进行中").use {
            DriverSteps.waitFor(rule, "YXJ3104")
            // The release button sits below the list, so it is scrolled into view before the tap.
            DriverSteps.scrollTo(rule, hasText("核对服务端并解除"))
            DriverSteps.tap(rule, "核对服务端并解除")
            DriverSteps.waitFor(rule, "解除本机完整性锁?")
            rule.onNodeWithText("解除锁定").performClick()
            DriverSteps.waitForToast(rule, "本机完整性锁已解除")
            // The button may still be shown after the toast, so the test polls up to 30 s until no
            // node has its text.
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("核对服务端并解除")).fetchSemanticsNodes().isEmpty() }
            // An empty integrityBlockers list shows that the lock is cleared in the queue itself
            // and not only on screen.
            assertTrue(PendingTaskEventQueue.snapshotForUi(DriverSteps.app).integrityBlockers.isEmpty())
        }
    }
}
