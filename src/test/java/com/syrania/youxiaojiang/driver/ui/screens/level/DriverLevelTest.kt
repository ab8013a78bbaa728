package com.syrania.youxiaojiang.driver.ui.screens.level

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** My level with what is left to the next, every level, and the upgrade check with its result. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1000dp")
class DriverLevelTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun levelProgressAndUpgradeCheck() {
        // Opens the level screen from the me tab. It checks the current level, the gap to the next
        // level, the count of all levels, and the last level, reached by scrolling. It then
        // presses the upgrade check and expects a dialog, after which the header shows the next
        // level and the gap names the one after it.
        DriverSteps.meRow(rule, "骑手等级").use {
            DriverSteps.waitFor(rule, "V1 新手骑手")
            rule.onNodeWithText("升级到 V2 熟练骑手 还差").assertExists()
            rule.onNodeWithText("全部 4 档").assertExists()
            // performScrollTo fails when no node has this text, so this line also asserts that the
            // top level is listed.
            rule.onNodeWithText("王牌骑手").performScrollTo()

            rule.onNodeWithText("检测升级").performScrollTo().performClick()
            DriverSteps.waitFor(rule, "🎉 等级提升")
            rule.onNodeWithText("好的").performClick()
            // The header moving from V1 to V2 shows that the screen reloaded the level after the
            // check.
            DriverSteps.waitFor(rule, "V2 熟练骑手")
            rule.onNodeWithText("升级到 V3 金牌骑手 还差").assertExists()
        }
    }
}
