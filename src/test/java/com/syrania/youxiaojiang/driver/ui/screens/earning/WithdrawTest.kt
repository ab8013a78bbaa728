/*
 * Runs the withdrawal form reached from the earnings tab. openWithdrawAndFillBank opens the form,
 * waits for the 368.50 balance and fills the three required bank fields. submit replaces the
 * amount and presses confirm. The first test walks the bounds and then a valid amount that lowers
 * the balance. The second test first sends a withdrawal for the same form straight through
 * driverP2Api, using the id WithdrawalRequestIdStore gives, and then submits on screen. It checks
 * that the list, the server and the pending id all show a single request.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A withdrawal from the earning tab's entry, with its checks, request id and records. */
@RunWith(AndroidJUnit4::class)
class WithdrawTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    private fun openWithdrawAndFillBank() {
        DriverSteps.waitFor(rule, "提现 →")
        rule.onNodeWithText("提现 →").performClick()
        // Waiting for the balance text means the form has its data before any field is typed into.
        DriverSteps.waitFor(rule, "可提现 ¥368.50")
        DriverSteps.scrollTo(rule, hasText("开户银行（必填）"))
        rule.onNodeWithText("开户银行（必填）").performTextInput("中国工商银行")
        rule.onNodeWithText("开户人姓名（必填）").performTextInput("张师傅")
        DriverSteps.scrollTo(rule, hasText("银行卡号（必填）"))
        rule.onNodeWithText("银行卡号（必填）").performTextInput("6222 0000 1234 5678")
    }

    private fun submit(amount: String) {
        DriverSteps.scrollTo(rule, hasText("请输入提现金额"))
        // Replacement rather than input, so each submit overwrites the previous amount instead of
        // appending to it.
        rule.onNodeWithText("请输入提现金额").performTextReplacement(amount)
        DriverSteps.scrollTo(rule, hasText("确认提现"))
        rule.onNodeWithText("确认提现").performClick()
    }

    @Test
    fun amountsOutsideTheLimitsAreRefusedThenTheRequestIsRecorded() {
        DriverSteps.launch(rule, "我的收入").use {
            openWithdrawAndFillBank()
            // 5 is under the 10.00 minimum. The next amount, 368.51, is one cent over the 368.50
            // balance.
            submit("5")
            DriverSteps.waitForToast(rule, "单笔提现不得低于 ¥10.00")
            submit("368.51")
            DriverSteps.waitForToast(rule, "金额超过可提现余额")

            submit("100")
            DriverSteps.waitForToast(rule, "申请已提交，待财务审核")
            // 368.50 minus 100 gives the 268.50 now shown.
            DriverSteps.waitFor(rule, "可提现 ¥268.50")
            DriverSteps.waitScrollTo(rule, hasText("¥100.00"))
        }
    }

    @Test
    fun aRepeatAfterAnUnconfirmedResultIsNotASecondWithdrawal() {
        DriverSteps.launch(rule, "我的收入").use {
            openWithdrawAndFillBank()
            // An earlier submit of the same form reached the server, but its answer was lost.
            val input = WithdrawalRequestPolicy.validate(
                "100", "368.50".toBigDecimal(), "10".toBigDecimal(), "中国工商银行", "张师傅", "6222 0000 1234 5678", "",
            ).input!!
            val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
            // runBlocking calls the suspend API directly and its answer is dropped, so the app
            // never learns the request succeeded.
            runBlocking { NetworkModule.driverP2Api.withdraw(input.toRequest(WithdrawalRequestIdStore.idFor(ctx, input))) }

            submit("100")
            DriverSteps.waitForToast(rule, "已确认原提现申请")
            DriverSteps.waitScrollTo(rule, hasText("¥100.00"))
            // One row on screen and one record on the server show that the repeat was matched to
            // the earlier request instead of creating another.
            assertEquals(1, rule.onAllNodesWithText("¥100.00").fetchSemanticsNodes().size)
            assertEquals(1, runBlocking { NetworkModule.driverP2Api.withdrawals() }.size)
            // The pending id is cleared once the original request is confirmed.
            assertEquals(null, WithdrawalRequestIdStore.pendingId(ctx))
        }
    }
}
