/*
 * Opens the heatmap from the me tab through DriverSteps.meRow and reads every node whose text
 * holds the count suffix. The node order is taken to be the on-screen order, so the resulting list
 * shows whether the areas are sorted by count. The Config sets a 411 by 1000 dp screen for the
 * layout.
 */
package com.syrania.youxiaojiang.driver.ui.screens.heatmap

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The heatmap lists the areas of the open plaza tasks, busiest first. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1000dp")
class HeatmapTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun areasAreListedByCountDescending() {
        DriverSteps.meRow(rule, "订单热力图").use {
            DriverSteps.waitFor(rule, "南京东路")
            // Each Text property is a list of strings, so joinToString turns a node's text into
            // one string to compare. The nodes come back in tree order.
            val counts = rule.onAllNodesWithText(" 单", substring = true).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }
            // 3001 and 3002 share a cell on 南京东路; the other three plaza tasks stand alone.
            assertEquals(listOf("2 单", "1 单", "1 单", "1 单"), counts)
            rule.onNodeWithText("七宝").assertExists()
        }
    }
}
