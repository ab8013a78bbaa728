/*
 * Builds the rows of the withdrawal screen's lazy list, from the balance header through the amount
 * and bank inputs, the submit button and the record pieces to a bottom spacer. Every row works on
 * MutableState holders owned by the caller, so the amountInput, available and balanceError objects
 * one row edits or shows are the same ones the submit button reads. A tap on submit runs a fixed
 * chain: a balance check, then WithdrawalRequestPolicy.validate, then a request id from
 * WithdrawalRequestIdStore, and finally SubmitWithdrawal, launched in the caller's scope with the
 * list, error and submitting states.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.data.model.DriverWithdrawal
import com.syrania.youxiaojiang.driver.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import com.syrania.youxiaojiang.driver.ui.util.DateTimes
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Items of WithdrawLazyListContent, in display order.

@Composable
internal fun LazyItemScope.availableHeader(available: MutableState<BigDecimal?>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text("可提现余额", fontSize = 12.sp, color = YxjColor.FgSecondary)
        // A null balance shows a dash; otherwise it is rounded half-up to two places, so 12.345
        // shows as ¥12.35 and 5 as ¥5.00.
        Text(
            available.value?.let { "¥" + it.setScale(2, RoundingMode.HALF_UP).toPlainString() } ?: "—",
            fontSize = 24.sp, fontWeight = FontWeight.SemiBold, color = YxjColor.Primary,
        )
    }
}

@Composable
internal fun LazyItemScope.amountInputSection(
    amountInput: MutableState<String>,
    available: MutableState<BigDecimal?>,
    balanceError: MutableState<String?>,
) {
    // The states are passed on unchanged, so what the card edits is exactly what submitSection
    // later validates.
    WithdrawCardItem(amountInput, available, balanceError)
}

@Composable
internal fun LazyItemScope.bankSection(
    bankName: MutableState<String>,
    accountName: MutableState<String>,
    accountNo: MutableState<String>,
    remark: MutableState<String>,
) {
    WithdrawItemContent(bankName, accountName, accountNo, remark)
}

/**
 * Validates the form with WithdrawalRequestPolicy and submits it under the client request id kept
 * for that input, so a repeat after an unconfirmed result reuses the id instead of withdrawing twice.
 */
@Composable
internal fun LazyItemScope.submitSection(
    submitting: MutableState<Boolean>,
    ctx: Context,
    scope: CoroutineScope,
    available: MutableState<BigDecimal?>,
    balanceError: MutableState<String?>,
    amountInput: MutableState<String>,
    minWithdraw: MutableState<BigDecimal>,
    bankName: MutableState<String>,
    accountName: MutableState<String>,
    accountNo: MutableState<String>,
    remark: MutableState<String>,
    withdrawList: MutableState<List<DriverWithdrawal>>,
    withdrawalError: MutableState<String?>,
) {
    // While submitting is true the button is disabled and relabelled, so repeated taps cannot
    // start a second submission until the flag is cleared.
    YxjGradientButton(
        text = if (submitting.value) "提交中…" else "确认提现",
        enabled = !submitting.value,
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        onClick = onClick@{
            val balance = available.value
            // With no balance there is nothing to validate against, so the tap only shows the
            // stored balance error, or a reading notice when there is none, and sends nothing.
            if (balance == null) {
                Toast.makeText(ctx, balanceError.value ?: "正在读取余额", Toast.LENGTH_SHORT).show()
                return@onClick
            }
            // The raw amount text is checked against the balance and the minimum together with the
            // bank fields; a rejected form gives a null input and possibly a message.
            val validation = WithdrawalRequestPolicy.validate(
                amountInput.value, balance, minWithdraw.value,
                bankName.value, accountName.value, accountNo.value, remark.value,
            )
            val input = validation.input
            if (input == null) {
                Toast.makeText(ctx, validation.error ?: "请检查提现资料", Toast.LENGTH_SHORT).show()
                return@onClick
            }
            // A pending id for other input throws here with the message to settle it first.
            val request = runCatching { input.toRequest(WithdrawalRequestIdStore.idFor(ctx, input)) }
                .getOrElse {
                    // Any failure here, including the pending-id case, leaves submitting false, so
                    // the button stays usable after the toast.
                    Toast.makeText(ctx, it.message ?: "提现请求保存失败", Toast.LENGTH_LONG).show()
                    return@onClick
                }
            // Set in the same tap, before the coroutine starts, so the button is disabled at once.
            submitting.value = true
            // Main.immediate runs the coroutine without a dispatch when already on the main
            // thread, so submission starts within this tap.
            scope.launch(Dispatchers.Main.immediate) {
                SubmitWithdrawal(request, ctx, amountInput, available, withdrawList, withdrawalError, submitting)()
            }
        },
    )
}

@Composable
internal fun LazyItemScope.withdrawalRecordHeader() {
    Text("提现记录", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = YxjColor.FgPrimary,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

@Composable
internal fun LazyItemScope.emptyWithdrawalState(withdrawalError: MutableState<String?>) {
    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
        // A stored load error replaces the empty text, so a failed load is not shown as having no
        // records.
        Text(withdrawalError.value ?: "暂无提现记录", color = YxjColor.FgSecondary, fontSize = 13.sp)
    }
}

@Composable
internal fun ColumnScope.withdrawalCardContent(
    withdrawal: DriverWithdrawal,
    status: WithdrawalStatusPresentation,
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(withdrawal.withdrawalNo, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = YxjColor.FgPrimary)
            // Records without a create time show only their number.
            withdrawal.createTime?.let {
                Text(DateTimes.formatDateTime(it), fontSize = 11.sp, color = YxjColor.FgTertiary)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // Same half-up two-place rounding as the header, e.g. 100 shows as ¥100.00.
            Text("¥${withdrawal.amount.setScale(2, RoundingMode.HALF_UP).toPlainString()}", fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, color = YxjColor.FgPrimary)
            // Only paid records use the success color; every other status uses the primary color.
            Text(status.label, fontSize = 11.sp, color = if (status.isPaid) YxjColor.Success else YxjColor.Primary)
        }
    }
}

@Composable
internal fun LazyItemScope.withdrawalBottomSpace() {
    Spacer(Modifier.height(20.dp))
}
