/*
 * A Compose UI test for the multi-order route suggestions, reached from the me tab. It takes the
 * expected order from the API's multiSuggest result sorted by sequence. It checks that the rows
 * appear top to bottom in that order by comparing their on-screen positions. A row's click must
 * leave the route screen. The 1000 dp height keeps all four rows composed so each can be measured.
 */
package com.syrania.youxiaojiang.driver.ui.screens.route

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The route suggestions for the driver's active tasks, top to bottom in sequence; a row opens its task. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1000dp")
class MultiOrderRouteTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun suggestionsShowInSequenceAndARowOpensItsTask() {
        val expected = runBlocking { NetworkModule.driverP3Api.multiSuggest() }.sortedBy { it.sequence }
        // The suggestions must cover exactly the four active tasks, whatever their order.
        assertEquals(setOf(3101L, 3102L, 3103L, 3104L), expected.map { it.taskId }.toSet())
        DriverSteps.meRow(rule, "多单路线").use {
            DriverSteps.waitFor(rule, "#3101")
            // fetchSemanticsNode fails if a row is not composed, and boundsInRoot.top gives each
            // row's vertical position in the expected sequence order.
            val tops = expected.map { rule.onNodeWithText("#${it.taskId}").fetchSemanticsNode().boundsInRoot.top }
            // The positions are already sorted only if each row sits below the row before it in
            // sequence.
            assertEquals(tops.sorted(), tops)
            val first = expected.first()
            // The distance is rounded to one decimal: 2.46 km and 18 minutes give "约 2.5 km · 18
            // 分钟".
            rule.onNodeWithText("约 %.1f km · %d 分钟".format(first.estDistance, first.estTimeMinute)).assertExists()

            rule.onNodeWithText("#${first.taskId}").performClick()
            // Success is the route title leaving the screen, not a particular destination.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("多单路线建议").fetchSemanticsNodes().isEmpty() }
        }
    }
}
