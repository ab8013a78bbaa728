package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The main frame's earning tab: period summary, breakdown by type and the earnings list. */
@RunWith(AndroidJUnit4::class)
class EarningCenterTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun summaryBreakdownAndListPerPeriod() {
        DriverSteps.launch(rule, "我的收入").use {
            DriverSteps.waitFor(rule, "今日收入")
            DriverSteps.waitFor(rule, "¥ ", substring = true)
            // Today's seed earnings: a bonus and a penalty, shown by type and in the list.
            DriverSteps.scrollTo(rule, hasText("收入构成"))
            rule.onNodeWithText("奖励").assertExists()
            rule.onNodeWithText("罚款").assertExists()
            DriverSteps.scrollTo(rule, hasText("超时送达扣款"))
            DriverSteps.scrollTo(rule, hasText("¥-5.00"))

            DriverSteps.scrollTo(rule, hasText("本月"))
            rule.onNodeWithText("本月").performClick()
            DriverSteps.waitFor(rule, "本月收入")
            DriverSteps.scrollTo(rule, hasText("本月汇总"))
        }
    }
}
