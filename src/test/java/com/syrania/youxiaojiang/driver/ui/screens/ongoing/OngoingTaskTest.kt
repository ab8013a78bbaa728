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
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import com.syrania.youxiaojiang.driver.ui.screens.main.MainFrame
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

/** Jobs 11-18: the ongoing worklist and its task actions, failed events and queue-integrity locks. */
@RunWith(AndroidJUnit4::class)
class OngoingTaskTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = MainFrame.storedSession()

    private fun search(text: String) {
        MainFrame.waitFor(rule, "YXJ3104")
        rule.onNodeWithText("搜索单号、商户、地址、电话").performTextReplacement(text)
    }

    @Test
    fun startIsQueuedThenSyncedAndTheServerRecordsIt() {
        MainFrame.launch(rule, "进行中").use {
            search("YXJ3101")
            MainFrame.tap(rule, "出发")
            MainFrame.waitForToast(rule, "已出发，正在前往取货")
            MainFrame.waitFor(rule, "上传取货凭证")
            assertNotNull(MainFrame.api { taskDetail(3101) }.task.startedAt)
            assertTrue(PendingTaskEventQueue.load(MainFrame.app).isEmpty())
        }
    }

    @Test
    fun arrivedNeedsAFixThenTheServerRecordsIt() {
        MainFrame.launch(rule, "进行中").use {
            search("YXJ3103")
            MainFrame.tap(rule, "确认到达")
            MainFrame.waitForToast(rule, "未获取到精确定位")
            MainFrame.preciseFix()
            MainFrame.tap(rule, "确认到达")
            MainFrame.waitForToast(rule, "已到达，请上传送达凭证")
            MainFrame.waitFor(rule, "上传送达凭证")
            assertEquals("arrived", MainFrame.api { taskDetail(3103) }.task.status)
        }
    }

    @Test
    fun cancelSendsTheReasonAndAnEmptyReasonSendsTheDefault() {
        MainFrame.launch(rule, "进行中").use {
            search("YXJ3101")
            MainFrame.tap(rule, "释放任务")
            rule.onNodeWithText("释放原因（可不填）").performTextInput("车坏了")
            rule.onNodeWithText("确认释放").performClick()
            MainFrame.waitForToast(rule, "任务已释放并退回广场")

            rule.onNodeWithText("搜索单号、商户、地址、电话").performTextReplacement("YXJ3102")
            MainFrame.tap(rule, "释放任务")
            rule.onNodeWithText("确认释放").performClick()
            rule.waitUntil(30_000) { MainFrame.api { ongoing() }.none { it.id == 3102L } }
        }
        val remarks = runBlocking { NetworkModule.driverP1Api.myTasks("all") }
            .filter { it.status == "canceled" }.associate { it.id to it.remark }
        assertEquals("车坏了", remarks[3101L])
        assertEquals("配送员主动释放任务", remarks[3102L])
    }

    @Test
    fun callAndNavigateHandTheTaskToTheDialerAndAMapApp() {
        MainFrame.launch(rule, "进行中").use {
            search("YXJ3101")
            MainFrame.tap(rule, "联系客户")
            val dial = shadowOf(MainFrame.app).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:13911110101", dial.dataString)
            MainFrame.tap(rule, "去取货")
            val map = shadowOf(MainFrame.app).nextStartedActivity
            assertEquals("com.autonavi.minimap", map.`package`)
            assertTrue(map.dataString!!.contains("lat=31.232&lon=121.476"))
        }
    }

    @Test
    fun aRejectedStartCanBeRetriedAndThenDiscardedAfterTheServerCheck() {
        MainFrame.launch(rule, "进行中").use {
            search("YXJ3101")
            // Another device already started the task, so the server rejects this start.
            MainFrame.api { start(3101, DriverRequestId.newId()) }
            MainFrame.tap(rule, "出发")
            MainFrame.waitForToast(rule, "服务端未确认本次操作")
            MainFrame.waitFor(rule, "重试失败操作")

            ShadowToast.reset()
            MainFrame.tap(rule, "重试失败操作")
            MainFrame.waitForToast(rule, "服务端未确认本次操作")
            assertEquals(1, PendingTaskEventQueue.failed(MainFrame.app).size)
            MainFrame.settle(rule)

            MainFrame.tap(rule, "核对后放弃")
            MainFrame.waitFor(rule, "服务端当前状态：accepted", substring = true)
            rule.onNodeWithText("确认放弃").performClick()
            MainFrame.waitForToast(rule, "本机失败记录已清除")
            MainFrame.waitFor(rule, "上传取货凭证")
            assertTrue(PendingTaskEventQueue.failed(MainFrame.app).isEmpty())
        }
    }

    @Test
    fun aCorruptQueueLocksTasksUntilResolvedAfterTheServerCheck() {
        MainFrame.app.getSharedPreferences("yxj_driver_offline_queue", Context.MODE_PRIVATE)
            .edit().putString("pending_task_events", "{broken").commit()
        MainFrame.launch(rule, "进行中").use {
            MainFrame.waitFor(rule, "YXJ3104")
            MainFrame.scrollTo(rule, hasText("核对服务端并解除"))
            MainFrame.tap(rule, "核对服务端并解除")
            MainFrame.waitFor(rule, "解除本机完整性锁?")
            rule.onNodeWithText("解除锁定").performClick()
            MainFrame.waitForToast(rule, "本机完整性锁已解除")
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("核对服务端并解除")).fetchSemanticsNodes().isEmpty() }
            assertTrue(PendingTaskEventQueue.snapshotForUi(MainFrame.app).integrityBlockers.isEmpty())
        }
    }
}
