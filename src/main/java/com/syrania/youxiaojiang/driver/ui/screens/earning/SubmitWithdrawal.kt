/*
 * Sends one withdrawal request and updates the screen's shared Compose state from the outcome. The
 * network call, the check that the response echoes the request's client request id, and marking
 * that id complete in WithdrawalRequestIdStore all run inside one runCatching, so any failure in
 * these steps takes the same error path. On success the code shows a toast, clears the amount,
 * takes the balance from the response and reloads the list. On failure it only shows a toast with
 * the error message. In both cases submitting is set to false last.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverWithdrawal
import com.syrania.youxiaojiang.driver.data.model.DriverWithdrawalRequest
import java.math.BigDecimal

/**
 * Submits a withdrawal request, checks that the response belongs to it and
 * refreshes the balance and withdrawal list on success.
 */
internal class SubmitWithdrawal(
    private val request: DriverWithdrawalRequest,
    private val ctx: Context,
    private val amountInput: MutableState<String>,
    private val available: MutableState<BigDecimal?>,
    private val withdrawList: MutableState<List<DriverWithdrawal>>,
    private val withdrawalError: MutableState<String?>,
    private val submitting: MutableState<Boolean>
) {
    suspend fun run() {
        val result = runCatching {
            val response = NetworkModule.driverP2Api.withdraw(request)
            // A mismatched id throws IllegalStateException, which runCatching catches, so the next
            // line is skipped and the request id is not completed.
            check(response.clientRequestId == request.clientRequestId) { "提现响应与本次请求不匹配" }
            WithdrawalRequestIdStore.complete(ctx, request.clientRequestId)
            response
        }
        // Exactly one of this branch and the exceptionOrNull branch runs, since a Result holds
        // either a value or an exception.
        result.getOrNull()?.let { response ->
            Toast.makeText(
                ctx,
                if (response.idempotentReplay) "已确认原提现申请：${response.withdrawalNo}" else WithdrawalStatusMapper.fromServerStatus(response.status).label,
                Toast.LENGTH_LONG
            ).show()
            amountInput.value = ""
            available.value = response.remainingBalance
            // A failed reload only sets withdrawalError; the balance and cleared amount set above
            // stay in place.
            reloadWithdrawals(withdrawList, withdrawalError)
        }
        result.exceptionOrNull()?.let { error ->
            Toast.makeText(
                ctx,
                "提现结果未确认：${error.message}。请保留当前资料并再次点击确认，系统不会重复提交。",
                Toast.LENGTH_LONG
            ).show()
        }
        // Placed after both branches, so the flag is reset whether the submission succeeded or
        // failed.
        submitting.value = false
    }

    /**
     * Lets an instance be called like a function, for example submit(), with the same effect as
     * run().
     */
    suspend operator fun invoke() = run()
}

/** Reloads the withdrawal records; a failure keeps the old list and sets the error text. */
internal suspend fun reloadWithdrawals(
    withdrawList: MutableState<List<DriverWithdrawal>>,
    withdrawalError: MutableState<String?>,
) {
    // Success replaces the whole list and clears any earlier error. On failure a null exception
    // message falls back to the fixed text.
    runCatching { NetworkModule.driverP2Api.withdrawals() }
        .onSuccess { withdrawList.value = it; withdrawalError.value = null }
        .onFailure { withdrawalError.value = it.message ?: "提现记录读取失败" }
}
