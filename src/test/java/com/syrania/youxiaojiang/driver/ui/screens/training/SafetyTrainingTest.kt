/*
 * Checks the training course list, filtering by category, and the detail page of the "服务礼仪"
 * course. The detail page opens its video as a view intent and starts the exam. Robolectric
 * records the intent started for the video, so the test can read its action and URL without a
 * player. Two back presses from the exam pass through the detail page and then the list, where the
 * course is now marked as being learned.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The course list by category, then a course's detail, its video and its start. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1000dp")
class SafetyTrainingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun coursesAreListedByCategory() {
        DriverSteps.meRow(rule, "安全与培训").use {
            DriverSteps.waitFor(rule, "安全驾驶规范")
            DriverSteps.waitFor(rule, "服务礼仪")
            // Read right after both titles appear; the seeded account starts with exactly two
            // passed courses.
            assertEquals(2, rule.onAllNodesWithText("已通过").fetchSemanticsNodes().size)

            // The "服务" category drops the driving course and never shows the COD course, while the
            // etiquette course stays.
            rule.onNodeWithText("服务").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("安全驾驶规范").fetchSemanticsNodes().isEmpty() }
            DriverSteps.waitFor(rule, "服务礼仪")
            rule.onNodeWithText("货到付款操作").assertDoesNotExist()
        }
    }

    @Test
    fun courseDetailOpensItsVideoAndStartsTheExam() {
        // The scenario is named here because the back presses below go through its activity.
        DriverSteps.meRow(rule, "安全与培训").use { scenario ->
            DriverSteps.waitFor(rule, "服务礼仪")
            rule.onNodeWithText("服务礼仪").performClick()
            DriverSteps.waitFor(rule, "敲门后自我介绍，穿戴鞋套，完工后清理现场。")

            rule.onNodeWithText("点击播放视频").performClick()
            // `nextStartedActivity` pops the intent the app last started, so the video is checked
            // as a view intent and not as a screen.
            val video = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, video.action)
            assertEquals("https://api.courierhub.example/media/course-103.mp4", video.dataString)

            rule.onNodeWithText("开始答题").performClick()
            DriverSteps.waitFor(rule, "进门前应该？")
            rule.onNodeWithText("服务礼仪 · 答题").assertExists()
            // Back on the list, the started course shows as being learned.
            listOf("开始答题", "学习中").forEach { next ->
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                // The first back press lands on the course detail, found by its start button; the
                // second lands on the list.
                DriverSteps.waitFor(rule, next)
            }
        }
    }
}
