/*
 * A Compose UI test for the delivered-history screen, month by month. The expected order numbers
 * come from the API before the screen opens: the first row of page 0, the last row of page 1 and
 * the first row of the month before. Page 1 is requested with the snapshot and cursor values that
 * page 0 returned. The UI is then driven to show each of those rows in turn, the second page
 * through the list's retry-load row and the previous month through the header button.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Delivered history by month: the first page, its second page and the month before. */
@RunWith(AndroidJUnit4::class)
class HistoryOrderTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    /**
     * Builds the month header text with a two-digit month: month 3 gives "03", month 11 stays
     * "11".
     */
    private fun label(ym: YearMonth) = "${ym.year} 年 ${ym.monthValue.toString().padStart(2, '0')} 月"

    @Test
    fun monthPagesAndTheMonthBefore() {
        val now = YearMonth.now()
        val api = NetworkModule.driverP2Api
        // The seed holds more delivered tasks this month than one page of 50.
        val (first, second) = runBlocking {
            val p0 = api.historyPage("delivered", now.year, now.monthValue, 0, 50)
            // A second page is needed for this test, so it fails here if page 0 claims there is
            // nothing more.
            assertTrue(p0.hasMore == true)
            // Page 1 passes page 0's snapshot and cursor values, so it continues the same listing
            // rather than starting a new one.
            p0 to api.historyPage("delivered", now.year, now.monthValue, 1, 50, p0.snapshotTime, p0.snapshotId, p0.nextCursorTime, p0.nextCursorId)
        }
        val firstNo = "#" + first.items!!.first()["orderNo"]
        val lastNo = "#" + second.items!!.last()["orderNo"]
        // minusMonths also crosses a year, so the previous-month request is right in January too.
        val before = runBlocking { api.historyPage("delivered", now.minusMonths(1).year, now.minusMonths(1).monthValue, 0, 50) }

        DriverSteps.meRow(rule, "历史订单").use {
            DriverSteps.waitFor(rule, label(now))
            DriverSteps.waitFor(rule, firstNo)
            // The next page loads only when the retry row at the end of the list is tapped, after
            // which the last row of page 1 must be reachable.
            DriverSteps.scrollTo(rule, hasText("点击重试加载"))
            rule.onNodeWithText("点击重试加载").performClick()
            DriverSteps.scrollTo(rule, hasText(lastNo))

            // The previous-month button switches both the header label and the rows to that month.
            rule.onNodeWithContentDescription("上一月").performClick()
            DriverSteps.waitFor(rule, label(now.minusMonths(1)))
            DriverSteps.waitFor(rule, "#" + before.items!!.first()["orderNo"])
        }
    }
}
