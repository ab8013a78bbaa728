/*
 * Compose UI tests for the order detail screen, each reached through a row of the me tab. Each
 * test closes the scenario returned by DriverSteps.meRow with use, after the session set up by
 * storedSession before each test. The first test takes its expected values from a history page
 * fetched straight from the API, so it does not depend on fixed order numbers. The second test
 * follows a message whose order the screen cannot load.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** An order's detail, opened from a history row; a message about an order gone to another driver. */
@RunWith(AndroidJUnit4::class)
class OrderDetailScreenTest {
    /**
     * An empty rule launches no activity; the tests start one through DriverSteps and only query
     * and drive it through this rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun aHistoryRowOpensItsOrderWithReceiverAndAddress() {
        val now = YearMonth.now()
        // The row is a map keyed by field name; the !! and first() fail the test if this month's
        // page 0 has no delivered items.
        val row = runBlocking { NetworkModule.driverP2Api.historyPage("delivered", now.year, now.monthValue, 0, 50) }.items!!.first()
        DriverSteps.meRow(rule, "历史订单").use {
            // The history list labels each row with "#" and the order number, which is also what
            // the click below targets.
            DriverSteps.waitFor(rule, "#${row["orderNo"]}")
            rule.onNodeWithText("#${row["orderNo"]}").performClick()
            // The header carries the same number, so this wait confirms that the detail screen
            // opened for the clicked row and not some other order.
            DriverSteps.waitFor(rule, "订单号 ${row["orderNo"]}")
            rule.onNodeWithText("${row["customerName"]}").assertExists()
            // substring = true because the address can sit inside a longer line of text.
            rule.onNodeWithText("${row["deliveryAddress"]}", substring = true).assertExists()
        }
    }

    @Test
    fun anOrderOfAnotherDriverShowsAsMissing() {
        DriverSteps.meRow(rule, "消息通知").use {
            // Opening this notice leads to an order the screen cannot load, so it shows the
            // not-found text together with a reload button.
            DriverSteps.waitFor(rule, "订单已改派")
            rule.onNodeWithText("订单已改派").performClick()
            DriverSteps.waitFor(rule, "订单不存在或已删除")
            rule.onNodeWithText("重新加载").assertExists()
        }
    }
}
