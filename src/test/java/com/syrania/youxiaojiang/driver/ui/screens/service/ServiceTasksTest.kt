/*
 * Compose UI tests for service orders, from the hall through quoting, photos, check-in, cash and
 * completion. Each test opens the service screen from the me tab, drives it through tap(), which
 * scrolls before clicking, and checks server state afterwards through status(). Photos are taken
 * by tapping a button and then answering the camera request through DeviceHost. One photo is sent
 * while the API base points offline, so it waits for the sync worker, which the test then runs by
 * its work name.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DeviceHost
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.MainActivity
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Service orders from the hall to completion, with a photo queued offline and synced by the worker. */
@RunWith(AndroidJUnit4::class)
class ServiceTasksTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        DriverSteps.storedSession()
        DriverSteps.device()
    }

    /**
     * Opens the service row and returns the scenario once the hall is shown; callers close it with
     * use.
     */
    private fun open(): ActivityScenario<MainActivity> =
        DriverSteps.meRow(rule, "上门服务").also { DriverSteps.waitFor(rule, "服务大厅") }

    /**
     * Switches to the driver's own orders and waits for a title known to be in that list.
     */
    private fun mine() {
        rule.onNodeWithText("我的服务单").performClick()
        DriverSteps.waitFor(rule, "油烟机清洗")
    }

    /** Taps [text], scrolling the order list to it first (its card may not be composed yet). */
    private fun tap(text: String) {
        // It only scrolls the list when no node with this text is composed, which happens for
        // cards beyond the loaded part of a lazy list.
        if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            DriverSteps.waitScrollTo(rule, hasText(text))
        }
        // Failures are ignored because the scroll can throw even when the node can still be
        // clicked.
        runCatching { rule.onNodeWithText(text).performScrollTo() }
        rule.onNodeWithText(text).performClick()
    }

    /**
     * A location is set up before the button, then the camera request it starts is answered with a
     * picture.
     */
    private fun photo(rule: ComposeTestRule, app: ActivityScenario<MainActivity>, button: String) {
        DeviceHost.fix()
        tap(button)
        DeviceHost.answerCamera(rule, app)
    }

    /**
     * It returns the status of the ongoing order with this id, or null when the order is no longer
     * ongoing; ids come back as any Number type, so they are compared as Long.
     */
    private fun status(id: Long) = runBlocking { NetworkModule.driverServiceApi.ongoing() }
        .firstOrNull { (it["id"] as Number).toLong() == id }?.get("status")

    @Test
    fun aHallOrderIsGrabbedOnlyInsideItsGrabWindow() {
        open().use {
            DriverSteps.waitFor(rule, "空调安装")
            // The last order opens for grabbing only a day before its appointment.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("开放抢单", substring = true))
            // The last grab button is disabled because that order's grab window has not opened
            // yet.
            rule.onAllNodesWithText("抢单").onLast().assertIsNotEnabled()
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            rule.onAllNodesWithText("抢单").onFirst().performClick()
            DriverSteps.waitForToast(rule, "抢单成功")
            mine()
            // The list may show its earlier load until the reload after the grab arrives.
            DriverSteps.waitScrollTo(rule, hasText("空调安装"))
        }
        // The grab is confirmed on the server once the screen is closed.
        assertEquals("accepted", status(4001L))
    }

    @Test
    fun anOrderIsQuotedAndPhotographedWithTheFinishPhotoSyncedLater() {
        open().use { app ->
            mine()
            tap("报价")
            // performTextReplacement replaces the field's whole content rather than appending to
            // it.
            rule.onNodeWithText("报价金额").performTextReplacement("260")
            tap("提交")
            DriverSteps.waitForToast(rule, "报价已提交")
            // After a quote is submitted, the button changes to the edit-quote action.
            DriverSteps.waitFor(rule, "修改报价")

            photo(rule, app, "拍摄服务前凭证")
            DriverSteps.waitForToast(rule, "服务前凭证已保存，已开工")
            DriverSteps.waitFor(rule, "拍摄服务后凭证")

            // The network drops before the finish photo goes up: it is kept for the sync worker.
            NetworkModule.setApiBaseOverrideForRuntime("https://offline.courierhub.example/")
            photo(rule, app, "拍摄服务后凭证")
            DriverSteps.waitForToast(rule, "凭证已保存，条件恢复后将自动重试")
            NetworkModule.setApiBaseOverrideForRuntime("")
            // The screen keeps the finish photo in a queue: 1 pending and 0 failed.
            DriverSteps.waitFor(rule, "服务后凭证 已保存，等待自动同步")
            DriverSteps.waitFor(rule, "待同步凭证 1 条 · 失败 0 条")
            // The server still has the order in service, since the finish photo has not been sent
            // yet.
            assertEquals("in_service", status(4102L))

            // Running the sync work by name sends the queued photo, and the order then turns
            // finished.
            DriverSteps.runScheduledWork("yxj_pending_evidence_sync")
            assertEquals("finished", status(4102L))

            // Depart and arrival on the order still waiting to go.
            tap("出发")
            DriverSteps.waitForToast(rule, "已出发")
            DriverSteps.waitFor(rule, "到达打卡")
            DeviceHost.fix()
            tap("到达打卡")
            DriverSteps.waitForToast(rule, "已到达打卡")
            DriverSteps.waitFor(rule, "报价")
        }
        // The check-in took the order to the arrived state.
        assertEquals("arrived", status(4101L))
    }

    @Test
    fun cashIsReportedAtTheAmountDueAndTheOrderCompletesWithTheCustomersCode() {
        open().use {
            mine()
            tap("申报现金实收")
            // 149 is refused because it differs from the amount due, and 150 is then accepted.
            rule.onNodeWithText("实收金额").performTextReplacement("149")
            tap("提交")
            DriverSteps.waitForToast(rule, "实收金额须与应收金额")
            rule.onNodeWithText("实收金额").performTextReplacement("150")
            tap("提交")
            DriverSteps.waitForToast(rule, "实收已申报，等待顾客确认")

            tap("顾客验收完成")
            // Five digits fail the length check, 000000 is the wrong code, and 654321 completes
            // the order.
            rule.onNodeWithText("顾客验收码").performTextReplacement("12345")
            tap("提交")
            DriverSteps.waitForToast(rule, "请输入顾客提供的 6 位验收码")
            rule.onNodeWithText("顾客验收码").performTextReplacement("000000")
            tap("提交")
            DriverSteps.waitForToast(rule, "顾客验收码不正确")
            rule.onNodeWithText("顾客验收码").performTextReplacement("654321")
            tap("提交")
            DriverSteps.waitForToast(rule, "服务单已完成")
            // The completed order leaves the list, and status() then finds it nowhere among the
            // ongoing orders.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("油烟机清洗").fetchSemanticsNodes().isEmpty() }
        }
        assertEquals(null, status(4103L))
    }
}
