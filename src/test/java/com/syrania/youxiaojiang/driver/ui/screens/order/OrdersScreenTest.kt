/*
 * Compose UI tests for the list of delivery tasks, reached from the me tab's row. The single test
 * switches tabs and checks that each tab lists some tasks and leaves out others. A tab that lists
 * a task is checked with a wait, and a tab that leaves one out is checked through shown(). It then
 * opens a task from the all tab.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** My delivery tasks by tab, from the me tab's row; a task opens its detail. */
// A tall screen, so that every card of the lists is composed at once.
@Config(qualifiers = "w411dp-h2000dp")
@RunWith(AndroidJUnit4::class)
class OrdersScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    /**
     * Unlike onNodeWithText, this never fails on zero or several matches; it only reports whether
     * any node with exactly this text is composed.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun eachTabListsItsTasksAndATaskOpensItsDetail() {
        DriverSteps.meRow(rule, "我的配货任务").use {
            DriverSteps.waitFor(rule, "#YXJ3101")
            // The default tab lists 3101 but neither the finished 3105 nor 3102; these absences
            // only count because the tall screen composes every card.
            assertTrue(!shown("#YXJ3105") && !shown("#YXJ3102"))

            rule.onNodeWithText("已完成").performClick()
            DriverSteps.waitFor(rule, "#YXJ3105")
            // The finished tab swaps the lists: 3105 appears and the active 3101 is gone.
            assertTrue(!shown("#YXJ3101"))

            rule.onNodeWithText("全部").performClick()
            DriverSteps.waitFor(rule, "#YXJ3104")

            // The all tab shows 3102 as well, and its card opens a detail screen that shows its
            // status line.
            rule.onNodeWithText("#YXJ3102").performClick()
            DriverSteps.waitFor(rule, "已出发，前往取货")
        }
    }
}
