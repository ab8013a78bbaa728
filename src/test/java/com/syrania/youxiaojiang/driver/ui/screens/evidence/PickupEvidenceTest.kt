/*
 * Opens task PC3102 by scan and starts its action, which asks for a pickup photo. It takes the
 * photo through DriverSteps and submits. Once the scenario has closed, it reads task 3102 from
 * driverP1Api and expects status picked and exactly one evidence of type pickup.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A pickup photo taken on site is uploaded with its receipt, then the task is marked picked. */
@RunWith(AndroidJUnit4::class)
class PickupEvidenceTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        DriverSteps.storedSession()
        DriverSteps.device()
    }

    @Test
    fun aPickupPhotoMarksTheStartedTaskPicked() {
        DriverSteps.launch(rule).use { app ->
            DriverSteps.openTaskByScan(rule, app, "PC3102")
            rule.onNodeWithText("执行当前动作").performScrollTo().performClick()
            // The pickup heading must show before the photo is taken, so the capture belongs to
            // the pickup step.
            DriverSteps.waitFor(rule, "上传取货凭证")
            DriverSteps.takePhoto(rule, app)
            rule.onNodeWithText("确认提交").performScrollTo().performClick()
            DriverSteps.waitForToast(rule, "提交成功")
        }
        val detail = runBlocking { NetworkModule.driverP1Api.taskDetail(3102L) }
        assertEquals("picked", detail.task.status)
        // Comparing the whole type list checks both that one record was stored and that its type
        // is pickup.
        assertEquals(listOf("pickup"), detail.evidences.map { it.type })
    }
}
