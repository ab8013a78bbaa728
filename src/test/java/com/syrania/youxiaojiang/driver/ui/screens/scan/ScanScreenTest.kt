/*
 * Compose UI tests for the scan flow under Robolectric. The app's scanner launch is captured as an
 * activity request, and DeviceHost answers it with a code, or with a cancelled result fed through
 * the activity's shadow. One test uses the scanner on the floating button to look up tasks. The
 * other test opens an arrived task and checks that the delivery scan accepts only that task's
 * code.
 */
package com.syrania.youxiaojiang.driver.ui.screens.scan

import android.app.Activity
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import com.syrania.youxiaojiang.driver.DeviceHost
import com.syrania.youxiaojiang.driver.DriverSteps
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A scanned parcel code looks a task up, or opens the delivery evidence of its arrived task. */
@RunWith(AndroidJUnit4::class)
class ScanScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        DriverSteps.storedSession()
        // Both steps run before each test; device() is needed by the scanner answers below.
        DriverSteps.device()
    }

    @Test
    fun theFabScannerLooksUpATaskAndAnUnknownCodeGetsItsMessage() {
        DriverSteps.launch(rule).use { app ->
            rule.onNodeWithText("📷").performClick()
            DriverSteps.waitFor(rule, "扫码查询")
            // A cancelled scan brings no code and no message.
            rule.onNodeWithText("重新扫码").performClick()
            // It captures the scanner request that the click starts, identified by the ZXing scan
            // action, so that a result can be returned for it.
            val request = DeviceHost.nextRequest(rule, app, Intents.Scan.ACTION)
            app.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_CANCELED, null) }
            // waitForIdle lets the cancelled result be handled before the check that no error text
            // appeared.
            rule.waitForIdle()
            rule.onNodeWithText("二维码内容无效", substring = true).assertDoesNotExist()

            rule.onNodeWithText("重新扫码").performClick()
            DeviceHost.answerScanner(rule, app, "PC9999")
            // An unknown code reaches the server and comes back as a 404, and the message shows
            // the HTTP status.
            DriverSteps.waitFor(rule, "HTTP 404", substring = true)

            rule.onNodeWithText("重新扫码").performClick()
            DeviceHost.answerScanner(rule, app, "PC3101")
            DriverSteps.waitFor(rule, "配送任务")
            DriverSteps.waitFor(rule, "YXJ3101")
            // A known code opens that task's page with its current status.
            rule.onNodeWithText("已接单，待出发").assertExists()
        }
    }

    @Test
    fun deliverScanFromAnArrivedTaskAcceptsOnlyThatTasksCode() {
        DriverSteps.launch(rule).use { app ->
            DriverSteps.openTaskByScan(rule, app, "PC3104")
            // performScrollTo because the action button can sit below the visible part of the task
            // page.
            rule.onNodeWithText("执行当前动作").performScrollTo().performClick()
            DriverSteps.waitFor(rule, "扫码送达")
            rule.onNodeWithText("重新扫码").performClick()
            DeviceHost.answerScanner(rule, app, "PC3101")
            // The code of another task is refused on the screen with a mismatch message.
            DriverSteps.waitFor(rule, "二维码与当前配送任务不一致，请核对后重试")

            rule.onNodeWithText("重新扫码").performClick()
            DeviceHost.answerScanner(rule, app, "PC3104")
            // The task's own code moves on to uploading the delivery evidence.
            DriverSteps.waitFor(rule, "上传送达凭证")
        }
    }
}
