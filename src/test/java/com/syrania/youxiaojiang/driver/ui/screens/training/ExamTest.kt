/*
 * Runs the two-question exam of the "服务礼仪" course from the Me tab's safety and training row,
 * ending in a pass, a fail or a lost submit. `answerAndSubmit` opens the course, starts the exam,
 * picks two answers and taps submit. Its hook runs just before the submit tap, so a test can stop
 * the backend at exactly that point. The pass and fail tests check the score text and what the
 * result screen offers. The lost-submit test checks that no result appears at all.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.DriverSteps
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The exam of course 103 (two questions, answers B then A): passed, failed, and a submit the server never gets. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1000dp")
class ExamTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    /**
     * `first` and `second` are full option labels, since they are matched by exact node text;
     * `beforeSubmit` runs after both answers are chosen and before the submit tap.
     */
    private fun answerAndSubmit(first: String, second: String, beforeSubmit: () -> Unit = {}) {
        rule.onNodeWithText("服务礼仪").performClick()
        DriverSteps.waitFor(rule, "开始答题")
        rule.onNodeWithText("开始答题").performClick()
        DriverSteps.waitFor(rule, "进门前应该？")
        rule.onNodeWithText(first).performClick()
        // The second question's options lie below the fold of the 1000dp screen, so they are
        // scrolled into view before the click.
        rule.onNodeWithText(second).performScrollTo().performClick()
        // The progress must read "2 / 2" before submit; the failed test later checks that the same
        // text remains after a retry.
        rule.onNodeWithText("2 / 2").assertExists()
        beforeSubmit()
        rule.onNodeWithText("提交答题").performClick()
    }

    @Test
    fun passedExamReturnsToTheCourseList() {
        // `meRow` yields a closeable scenario, and `use` closes it even when an assertion fails.
        DriverSteps.meRow(rule, "安全与培训").use {
            DriverSteps.waitFor(rule, "服务礼仪")
            answerAndSubmit("B. 敲门并自我介绍", "A. 清理现场")
            DriverSteps.waitFor(rule, "考试合格")
            rule.onNodeWithText("得分: 100 分").assertExists()
            // A passed result offers no "退出" button, only the way back to the course list.
            rule.onNodeWithText("退出").assertDoesNotExist()
            rule.onNodeWithText("返回课程").performClick()
            DriverSteps.waitFor(rule, "安全培训中心")
            // 101 and 102 were passed before; 103 is now the third.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("已通过").fetchSemanticsNodes().size == 3 }
        }
    }

    @Test
    fun failedExamKeepsTheAnswersForAnotherTry() {
        DriverSteps.meRow(rule, "安全与培训").use {
            DriverSteps.waitFor(rule, "服务礼仪")
            // Both answers wrong gives a score of 0 and the failed result.
            answerAndSubmit("A. 直接进入", "B. 直接离开")
            DriverSteps.waitFor(rule, "未通过")
            rule.onNodeWithText("得分: 0 分").assertExists()
            rule.onNodeWithText("重新答题").performClick()
            // Retrying removes the failed result, but the progress still reads "2 / 2", so the
            // earlier answers are kept.
            rule.onNodeWithText("未通过").assertDoesNotExist()
            rule.onNodeWithText("2 / 2").assertExists()
        }
    }

    @Test
    fun submitThatNeverReachesTheServerIsNoResult() {
        DriverSteps.meRow(rule, "安全与培训").use {
            DriverSteps.waitFor(rule, "服务礼仪")
            // The backend is stopped after answering, so only the submit request fails.
            answerAndSubmit("B. 敲门并自我介绍", "A. 清理现场") { Backend.stop() }
            // The submit button coming back, with neither result shown, is how the test tells a
            // failed submit apart from a graded one.
            DriverSteps.waitFor(rule, "提交答题")
            rule.onNodeWithText("未通过").assertDoesNotExist()
            rule.onNodeWithText("考试合格").assertDoesNotExist()
        }
    }
}
