/*
 * Checks how a cash-on-delivery report that finance rejected is resubmitted for task 3105. The
 * test opens the task by scanning parcel code `PC3105`, sees it delivered with the rejection
 * reason, and walks through resubmission in the UI. A reference of only spaces keeps the submit
 * button disabled. After the UI flow, the backend's own task detail must show the report as
 * reported at revision 2.
 */
package com.syrania.youxiaojiang.driver.ui.screens.task

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A task's detail, and the resubmission of a cash-on-delivery report that finance rejected. */
@RunWith(AndroidJUnit4::class)
class DeliveryTaskScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        DriverSteps.storedSession()
        DriverSteps.device()
    }

    @Test
    fun aRejectedCodReportIsResubmittedOnlyWithAReference() {
        // `openTaskByScan` needs the launched scenario as well as the rule, so the scan step runs
        // inside `use`.
        DriverSteps.launch(rule).use { app ->
            DriverSteps.openTaskByScan(rule, app, "PC3105")
            rule.onNodeWithText("YXJ3105").assertExists()
            rule.onNodeWithText("已送达").assertExists()
            // Substring wait, since the reason is shown after a label and possibly more text.
            DriverSteps.waitFor(rule, "驳回原因：申报金额与应收金额不符", substring = true)

            rule.onNodeWithText("重新提交收款申报").performScrollTo().performClick()
            DriverSteps.waitFor(rule, "财务已驳回第 1 次申报", substring = true)
            // Only spaces: the disabled button shows that a blank reference counts as empty.
            rule.onNodeWithText("收款凭证或说明").performTextInput("   ")
            rule.onNodeWithText("重新申报").assertIsNotEnabled()

            // Replacement, not input, so the earlier spaces do not stay in front of the reference.
            rule.onNodeWithText("收款凭证或说明").performTextReplacement("现金 88 元已收齐，收据 R-3105")
            rule.onNodeWithText("重新申报").performClick()
            DriverSteps.waitForToast(rule, "已重新申报，等待财务核验")
        }
        // Read from the API after the scenario is closed, to prove the resubmission reached the
        // backend and was not only shown in the UI.
        val task = runBlocking { NetworkModule.driverP1Api.taskDetail(3105L) }.task
        // Revision 2 is the original report plus this resubmission; comparing a pair reports both
        // values in a single failure message.
        assertEquals("reported" to 2, task.codCollectionStatus to task.codReportRevision)
    }
}
