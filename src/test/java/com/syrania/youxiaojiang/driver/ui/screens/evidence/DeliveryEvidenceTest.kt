/*
 * Opens task PC3104 by scan, starts its current action and rescans the same code when asked. It
 * then takes a photo and submits the cash-on-delivery form three times: without ticking the cash
 * checkbox, with 59 against 59.9 due, and finally with 59.90 and a receipt number. After the
 * scenario closes, it reads task 3104 from driverP1Api and checks the status, the collection
 * status and the reported amount.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DeviceHost
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A delivery photo, then delivered with the cash collected, which must match the amount due. */
@RunWith(AndroidJUnit4::class)
class DeliveryEvidenceTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        DriverSteps.storedSession()
        DriverSteps.device()
    }

    @Test
    fun aCodDeliveryIsSubmittedOnlyWithTheAmountDue() {
        DriverSteps.launch(rule).use { app ->
            DriverSteps.openTaskByScan(rule, app, "PC3104")
            rule.onNodeWithText("执行当前动作").performScrollTo().performClick()
            // The action asks for a rescan, and DeviceHost.answerScanner answers the scanner with
            // the same code.
            rule.onNodeWithText("重新扫码").performClick()
            DeviceHost.answerScanner(rule, app, "PC3104")
            DriverSteps.waitFor(rule, "货到付款 · 应收现金 ¥59.9")
            DriverSteps.takePhoto(rule, app)

            rule.onNodeWithText("确认提交").performScrollTo().performClick()
            DriverSteps.waitForToast(rule, "请先勾选确认已收到现金货款")
            rule.onNodeWithText("点此确认: 我已向客户收到现金货款").performScrollTo().performClick()
            // 59 differs from the 59.9 due, so the form shows an inline message instead of
            // submitting.
            rule.onNodeWithText("实收金额").performTextReplacement("59")
            rule.onNodeWithText("确认提交").performScrollTo().performClick()
            DriverSteps.waitFor(rule, "实收金额须与应收金额 ¥59.9 一致")

            // 59.90 equals 59.9 in value though not in scale, so it is accepted.
            rule.onNodeWithText("实收金额").performTextReplacement("59.90")
            rule.onNodeWithText("收款单号").performTextReplacement("R-3104")
            rule.onNodeWithText("确认提交").performScrollTo().performClick()
            DriverSteps.waitForToast(rule, "提交成功")
        }
        // Read after the scenario has closed, so the check is on the server's record rather than
        // the screen.
        val task = runBlocking { NetworkModule.driverP1Api.taskDetail(3104L) }.task
        assertEquals("delivered" to "reported", task.status to task.codCollectionStatus)
        // compareTo is used because BigDecimal equals also compares scale, and 59.90 would not
        // equal a 59.9 value.
        assertEquals(0, BigDecimal("59.90").compareTo(task.codReportedAmount))
    }
}
