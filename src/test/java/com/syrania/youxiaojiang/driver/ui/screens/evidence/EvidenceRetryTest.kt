/*
 * Seeds one failed pickup capture for task 3102 with PendingEvidenceQueue.preserveFailedCapture,
 * then opens the task by scan so its failure banner shows. The error text decides the path: the
 * location message leads to a new photo, and any other message offers a requeue. Both tests check
 * after the activity closes that the failed list is empty. The second also checks that load holds
 * the single pickup entry for 3102.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.MainActivity
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A failed pickup photo of the task is reshot, or put back into the upload queue, by its failure. */
@RunWith(AndroidJUnit4::class)
class EvidenceRetryTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before
    fun setUp() {
        DriverSteps.storedSession()
        DriverSteps.device()
    }

    /**
     * The capture has no local image, uploaded URL or receipt token, only a location, so the error
     * string is the only thing that varies between tests.
     */
    private fun failedPickup(error: String) = PendingEvidenceQueue.preserveFailedCapture(
        ctx,
        PendingEvidence(
            taskId = 3102L, type = "pickup", localImagePath = null, uploadedUrl = null, uploadReceiptToken = null,
            lat = 31.2304, lng = 121.4737, remark = null, codCollected = false, codReceivedAmount = null,
            codCollectionReference = null,
        ),
        error,
    )

    private fun openPickupEvidence(app: ActivityScenario<MainActivity>) {
        DriverSteps.openTaskByScan(rule, app, "PC3102")
        rule.onNodeWithText("执行当前动作").performScrollTo().performClick()
        // Waiting for the banner confirms the seeded entry was read before either test acts on it.
        DriverSteps.waitFor(rule, "有 1 条凭证补传失败")
    }

    @Test
    fun aCaptureWithoutTrustedLocationIsDiscardedAndReshot() {
        failedPickup("凭证缺少拍摄时可信定位，请返回对应任务重新拍摄后提交")
        DriverSteps.launch(rule).use { app ->
            openPickupEvidence(app)
            // Taking the photo through the reshoot button replaces the failed capture, so its
            // banner has to go.
            DriverSteps.takePhoto(rule, app, "重新拍摄现场凭证")
            rule.onNodeWithText("有 1 条凭证补传失败").assertDoesNotExist()
        }
        // The failed list is empty, so the old capture was dropped rather than kept beside the new
        // one.
        assertEquals(emptyList<PendingEvidence>(), PendingEvidenceQueue.failed(ctx))
    }

    @Test
    fun anyOtherFailureIsQueuedForUploadAgain() {
        failedPickup("服务器繁忙")
        DriverSteps.launch(rule).use { app ->
            openPickupEvidence(app)
            // Requeues the failed entry instead of discarding it.
            rule.onNodeWithText("重新补传").performClick()
            DriverSteps.waitForToast(rule, "已重新加入补传队列")
        }
        assertEquals(emptyList<PendingEvidence>(), PendingEvidenceQueue.failed(ctx))
        // The entry moved from the failed list to the pending queue with its task id and type
        // intact.
        assertEquals(listOf(3102L to "pickup"), PendingEvidenceQueue.load(ctx).map { it.taskId to it.type })
    }
}
