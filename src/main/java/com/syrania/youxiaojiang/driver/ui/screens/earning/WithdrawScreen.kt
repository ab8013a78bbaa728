/*
 * Builds the driver's withdrawal screen, which shows the withdrawable balance and minimum amount,
 * a bank-transfer request form and the list of past withdrawals, all read from
 * NetworkModule.driverP2Api. Every value the screen shows lives in a MutableState holder created
 * once in WithdrawScreen and passed as a holder into the list builders, so the loaders and the
 * list read and write the same state. Each reload runs in a fixed order: it first checks any
 * withdrawal id that WithdrawalRequestIdStore still reports as pending, then fetches the balance,
 * then the records. A submit gets its request id from the store for that input and sends it. Only
 * a success marks that id complete and triggers a reload.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverWithdrawal
import com.syrania.youxiaojiang.driver.ui.components.LoadingBlock
import com.syrania.youxiaojiang.driver.ui.components.YBadge
import com.syrania.youxiaojiang.driver.ui.components.YButton
import com.syrania.youxiaojiang.driver.ui.components.YCard
import com.syrania.youxiaojiang.driver.ui.components.YErrorRetry
import com.syrania.youxiaojiang.driver.ui.components.YTextField
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WithdrawScreen(nav: NavController) {
    // The context is needed both for toasts and for WithdrawalRequestIdStore, which takes a
    // Context on every call.
    val ctx = LocalContext.current
    // Loads and submits run in this scope, which stays the same across recompositions.
    val scope = rememberCoroutineScope()

    // Stays null until withdrawable() first succeeds, and the header shows a dash until then.
    val availableState = remember { mutableStateOf<BigDecimal?>(null) }
    // Defaults to 1 until the server's minimum arrives; the hint, the amount placeholder and
    // canSubmit all read it.
    val minWithdrawState = remember { mutableStateOf(BigDecimal.ONE) }
    // Both a failed pending-request check and a failed balance fetch write their message here.
    val balanceErrorState = remember { mutableStateOf<String?>(null) }
    // Starts as an empty list, so the "no records" row shows until the first load returns.
    val recordsState = remember { mutableStateOf<List<DriverWithdrawal>>(emptyList()) }
    val recordsErrorState = remember { mutableStateOf<String?>(null) }
    // These delegates let the local suspend functions update the same holders that the list
    // content gets.
    var available by availableState
    var minWithdraw by minWithdrawState
    var balanceError by balanceErrorState
    var records by recordsState
    var recordsError by recordsErrorState

    // The form fields start empty and are kept only for as long as this composition keeps them
    // with remember.
    val amountState = remember { mutableStateOf("") }
    val bankNameState = remember { mutableStateOf("") }
    val bankAccountNameState = remember { mutableStateOf("") }
    val bankAccountNoState = remember { mutableStateOf("") }
    val remarkState = remember { mutableStateOf("") }
    // True while a withdraw call is in flight; it disables the button and shows its loading state.
    val submittingState = remember { mutableStateOf(false) }
    // The amount needs a local delegate because reconcilePendingRequest clears it once the earlier
    // request is confirmed.
    var amount by amountState

    // Confirms the outcome of a previously sent withdrawal whose result was never seen.
    suspend fun reconcilePendingRequest() {
        // If nothing is pending, this returns at once without a network call.
        val pending = WithdrawalRequestIdStore.pendingId(ctx) ?: return
        val status = NetworkModule.driverP2Api.withdrawalByRequest(pending)
        // error() throws IllegalStateException, so complete is skipped on a mismatch and reload
        // puts this message into balanceError.
        if (status.clientRequestId != pending) {
            error("提现请求核对结果不匹配")
        }
        // The id is completed whether or not the server found the withdrawal, so the next reload
        // does not query it again.
        WithdrawalRequestIdStore.complete(ctx, pending)
        // The form amount is cleared only for a found withdrawal; if withdrawalNo is null, the
        // toast shows the pending id instead.
        if (status.found) {
            amount = ""
            Toast.makeText(
                ctx,
                "上一笔提现已确认：${status.withdrawalNo ?: pending}",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    suspend fun reloadWithdrawals() {
        // On failure the previous records list is kept and only the error text is set, so the
        // shown rows stay.
        runCatching { NetworkModule.driverP2Api.withdrawals() }
            .onSuccess { records = it; recordsError = null }
            .onFailure { recordsError = it.message ?: "提现记录读取失败" }
    }

    suspend fun reload() {
        // runCatching catches both the mismatch error and any network exception; checked is then
        // false.
        val checked = runCatching { reconcilePendingRequest() }.onFailure {
            balanceError = it.message ?: "上一笔提现结果核对失败"
        }.isSuccess
        // The balance is fetched even when the check failed, and a failed fetch leaves the last
        // known balance and minimum in place.
        runCatching { NetworkModule.driverP2Api.withdrawable() }
            .onSuccess {
                available = it.availableBalance
                minWithdraw = it.minWithdrawAmount
                // A failed check keeps its warning.
                if (checked) balanceError = null
            }.onFailure { balanceError = it.message ?: "可提现余额读取失败" }
        // Records load last, and their errors go to recordsError, not balanceError.
        reloadWithdrawals()
    }
    // LaunchedEffect(Unit) fires once each time the screen enters composition, so navigating back
    // to it reloads everything.
    LaunchedEffect(Unit) { scope.launch { reload() } }

    // The list content receives the state holders rather than their values, so the edits and
    // reloads it makes reach this screen's state.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("申请提现", fontSize = 16.sp) },
                navigationIcon = { NavBackIconButtonContent(nav)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        containerColor = YxjColor.BgPage,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            content = WithdrawLazyListContent(
                availableState, amountState, balanceErrorState, bankNameState, bankAccountNameState,
                bankAccountNoState, remarkState, submittingState, ctx, scope, minWithdrawState,
                recordsState, recordsErrorState,
            ),
        )
    }
}

/**
 * The older whole layout of the withdraw list. The screen now shows WithdrawLazyListContent, which
 * validates the input and keeps one request id per input; this stays and compiles.
 */
@Suppress("unused")
private fun LazyListScope.withdrawWholeItems(
    ctx: Context,
    scope: CoroutineScope,
    availableState: MutableState<BigDecimal?>,
    minWithdrawState: MutableState<BigDecimal>,
    balanceErrorState: MutableState<String?>,
    recordsState: MutableState<List<DriverWithdrawal>>,
    recordsErrorState: MutableState<String?>,
    amountState: MutableState<String>,
    bankNameState: MutableState<String>,
    bankAccountNameState: MutableState<String>,
    bankAccountNoState: MutableState<String>,
    remarkState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    reload: suspend () -> Unit,
    reloadWithdrawals: suspend () -> Unit,
) {
    // The displayed values are read-only here, while the form fields below are var because their
    // text fields write back.
    val available by availableState
    val minWithdraw by minWithdrawState
    val balanceError by balanceErrorState
    val records by recordsState
    val recordsError by recordsErrorState
    var amount by amountState
    var bankName by bankNameState
    var bankAccountName by bankAccountNameState
    var bankAccountNo by bankAccountNoState
    var remark by remarkState
    var submitting by submittingState
            // This is null for empty or non-numeric text such as "12a", which keeps canSubmit
            // false.
            val amountVal = amount.toBigDecimalOrNull()
            // With a minimum of 1, an amount of "0.5" fails, while "100" with both names filled
            // and an account of "12345678" passes. The length counts only digits because the card
            // field filters its input.
            val canSubmit = !submitting && amountVal != null && amountVal >= minWithdraw && !bankName.isBlank() &&
                !bankAccountName.isBlank() && bankAccountNo.length >= 8

            // The balance header is the first item in the list.
            item {
                Column(Modifier.background(YxjColor.White).padding(16.dp)) {
                    Text("可提现余额", fontSize = 12.sp, color = YxjColor.FgSecondary)
                    // The balance is rounded to two places with HALF_UP, so 12.345 shows as
                    // ¥12.35.
                    Text(
                        available?.let { "¥" + it.setScale(2, RoundingMode.HALF_UP).toPlainString() } ?: "—",
                        fontSize = 24.sp, fontWeight = FontWeight.SemiBold, color = YxjColor.Primary,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "余额只统计已结算且已节点化交易后尚未提现的收益；最低提现 ¥${minWithdraw.toPlainString()}",
                        fontSize = 11.sp, color = YxjColor.FgTertiary,
                    )
                    // The error line and its spacer appear only while balanceError is non-null.
                    balanceError?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, fontSize = 11.sp, color = YxjColor.Error)
                    }
                }
            }

            item {
                YCard(modifier = Modifier.padding(16.dp), innerPadding = PaddingValues(16.dp)) {
                    Text("发起提现", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = YxjColor.FgPrimary)
                    Spacer(Modifier.height(12.dp))
                    // The field keeps the raw text, and both canSubmit and the click handler parse
                    // it.
                    YTextField(label = "提现金额（元）", value = amount, onValueChange = { amount = it },
                        placeholder = "${minWithdraw.toPlainString()} 起",
                        keyboardType = KeyboardType.Decimal)
                    Spacer(Modifier.height(8.dp))
                    YTextField(label = "银行名称", value = bankName, onValueChange = { bankName = it },
                        placeholder = "如：中国工商银行")
                    Spacer(Modifier.height(8.dp))
                    YTextField(label = "开户姓名", value = bankAccountName, onValueChange = { bankAccountName = it },
                        placeholder = "与银行卡一致")
                    Spacer(Modifier.height(8.dp))
                    // Non-digits are dropped as the user types, so "6222 0201" is stored as
                    // "62220201".
                    YTextField(label = "银行卡号", value = bankAccountNo, onValueChange = { bankAccountNo = it.filter(Char::isDigit) },
                        placeholder = "8 位起", keyboardType = KeyboardType.Number)
                    Spacer(Modifier.height(8.dp))
                    YTextField(label = "备注（选填）", value = remark, onValueChange = { remark = it },
                        placeholder = "给平台备注")

                    Spacer(Modifier.height(14.dp))
                    YButton(
                        text = "提交提现申请",
                        onClick = {
                            scope.launch {
                                // The amount is parsed again at click time; unparsable text
                                // returns before submitting is set.
                                val amt = amount.toBigDecimalOrNull() ?: return@launch
                                submitting = true
                                runCatching {
                                    // The amount is sent as a two-place plain string, so 100
                                    // becomes "100.00", and a blank remark is sent as null.
                                    val input = ValidatedWithdrawalInput(
                                        amount = amt.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                                        paymentMethod = "bank_transfer",
                                        bankName = bankName,
                                        accountName = bankAccountName,
                                        accountNo = bankAccountNo,
                                        remark = remark.ifBlank { null },
                                    )
                                    // The id is taken from the store for this exact input and sent
                                    // with it, so withdrawalByRequest can later look the request
                                    // up by the same id.
                                    val requestId = WithdrawalRequestIdStore.idFor(ctx, input)
                                    NetworkModule.driverP2Api.withdraw(input.toRequest(requestId))
                                }.onSuccess {
                                    // The request is completed with the id echoed in the response,
                                    // not the local requestId.
                                    WithdrawalRequestIdStore.complete(ctx, it.clientRequestId)
                                    Toast.makeText(ctx, "已提交：${it.withdrawalNo}", Toast.LENGTH_LONG).show()
                                    amount = ""
                                    // reload runs the pending check, the balance fetch and the
                                    // records fetch in order, and stays inside this coroutine
                                    // because onSuccess is inline.
                                    reload()
                                }.onFailure {
                                    // complete is not called here, so the request id is not marked
                                    // complete.
                                    Toast.makeText(ctx, "结果未确认，请先刷新提现记录：${it.message}", Toast.LENGTH_LONG).show()
                                }
                                // This line runs after either branch, because runCatching has
                                // already caught any failure.
                                submitting = false
                            }
                        },
                        enabled = canSubmit,
                        loading = submitting,
                        icon = Icons.Filled.Payments,
                    )
                }
            }

            item { Text("提现记录", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = YxjColor.FgPrimary, modifier = Modifier.padding(horizontal = 16.dp)) }
            // The retry reloads only the records, not the balance.
            recordsError?.let { item { YErrorRetry(it) { scope.launch { reloadWithdrawals() } } } }
            if (records == null) item { LoadingBlock() }
            else if (records!!.isEmpty()) item {
                Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                    Text("暂无提现记录", color = YxjColor.FgSecondary, fontSize = 13.sp)
                }
            } else items(records!!) { w ->
                YCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), innerPadding = PaddingValues(12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(w.withdrawalNo, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = YxjColor.FgPrimary)
                            w.createTime?.let {
                                Text(com.syrania.youxiaojiang.driver.ui.util.DateTimes.formatDateTime(it), fontSize = 11.sp, color = YxjColor.FgTertiary)
                            }
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("¥${w.amount.toPlainString()}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = YxjColor.FgPrimary)
                            // Paid statuses get the success colour, and every other status gets
                            // the primary colour.
                            val status = WithdrawalStatusMapper.fromServerStatus(w.status)
                            YBadge(status.label,
                                if (status.isPaid) YxjColor.Success else YxjColor.Primary)
                        }
                    }
                }
            }
            // A trailing spacer keeps the last card clear of the bottom edge.
            item { Spacer(Modifier.height(20.dp)) }
}
