package com.syrania.youxiaojiang.driver

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = Backend.reset()

    @Test
    fun withoutSessionTheLoginScreenShowsUnderTheOfferedUpdate() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Polls for up to 10 s for the update dialog instead of asserting on it at once.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("发现新版本 v2.1.40").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("稍后").performClick()
            rule.onNodeWithText("登 录").assertExists()
            rule.onNodeWithText("速配通配送服务端").assertIsDisplayed()
        }
    }

    @Test
    fun withAStoredSessionTheMainScreenShows() {
        DriverSteps.storedSession()
        DriverSteps.launch(rule).use {
            // onFirst is used because each label can match more than one node.
            listOf("任务广场", "进行中", "我的收入", "我的").forEach { rule.onAllNodesWithText(it).onFirst().assertIsDisplayed() }
            // The login screen's title is absent, which shows the stored session skipped login.
            rule.onNodeWithText("速配通配送服务端").assertDoesNotExist()
        }
    }
}
