/*
 * Compose UI tests for the driver's message list, reached from the me tab. The test drives the
 * type tabs, opens one notice and then uses read-all. After each step that changes read state, it
 * checks the server's unread count through unread() and does not rely on the screen. Polling with
 * waitUntil covers the list and the button, which update after the server answers.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Driver messages by type, opening one (read, then what it refers to) and read all. */
@RunWith(AndroidJUnit4::class)
class DriverMessageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    /**
     * It reads unreadCount from page 0 of the messages endpoint, so it counts on the server side
     * whatever the UI shows.
     */
    private fun unread() = runBlocking { NetworkModule.driverP2Api.messages(null, 0, 20) }.unreadCount

    @Test
    fun typeTabsOpenAMessageThenReadAll() {
        DriverSteps.meRow(rule, "消息通知").use {
            DriverSteps.waitFor(rule, "新订单已分配")
            // The ratings tab should filter the list, which the wait below proves by the order
            // notice disappearing, not just the rating notice appearing.
            rule.onNodeWithText("评价").performClick()
            DriverSteps.waitFor(rule, "收到新评价")
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("新订单已分配")).fetchSemanticsNodes().isEmpty() }

            // An unread rating notice is marked read and opens the ratings page.
            rule.onNodeWithText("收到新评价").performClick()
            DriverSteps.waitFor(rule, "评价管理")
            // Opening the notice marks it read on the server, leaving 3 unread.
            assertEquals(3L, unread())
            rule.onNodeWithContentDescription("返回").performClick()

            DriverSteps.waitFor(rule, "新订单已分配")
            // The text matcher is narrowed to the clickable node because the toast that follows
            // carries the same words.
            rule.onNode(hasText("全部已读") and hasClickAction()).assertIsEnabled().performClick()
            DriverSteps.waitForToast(rule, "全部已读")
            assertEquals(0L, unread())
            // runCatching turns the failing assertion into false, so waitUntil polls until the
            // button turns disabled once nothing is unread.
            rule.waitUntil(30_000) {
                runCatching { rule.onNode(hasText("全部已读") and hasClickAction()).assertIsNotEnabled() }.isSuccess
            }
            // Read-all keeps the messages: an income notice is still listed afterwards.
            assertTrue(rule.onAllNodes(hasText("收入到账")).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
