/*
 * Builds the rows of a withdrawal screen inside a lazy list: a balance header, amount entry, bank
 * account fields, a submit section, a record header, then an empty placeholder or one card per
 * withdrawal, and a bottom spacer. All state lives in MutableState holders passed in from outside.
 * The same holders reach several sections, so the available balance, for example, is shared by the
 * header, the amount input and the submit section. Row order follows the order of the item calls
 * in invoke.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.driver.data.model.DriverWithdrawal
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/**
 * Being a function of LazyListScope, an instance can be handed directly as the content block of a
 * lazy column.
 */
internal class WithdrawLazyListContent(
    private val available: MutableState<BigDecimal?>,
    private val amountInput: MutableState<String>,
    private val balanceError: MutableState<String?>,
    private val bankName: MutableState<String>,
    private val accountName: MutableState<String>,
    private val accountNo: MutableState<String>,
    private val remark: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val minWithdraw: MutableState<BigDecimal>,
    private val withdrawList: MutableState<List<DriverWithdrawal>>,
    private val withdrawalError: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    /**
     * Each run block adds exactly one row; moving a block reorders the screen.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        run {
            lazyColumn.item {
                availableHeader(available)
            }
        }
        run {
            lazyColumn.item {
                amountInputSection(
                    amountInput,
                    available,
                    balanceError,
                )
            }
        }
        run {
            lazyColumn.item {
                bankSection(
                    bankName,
                    accountName,
                    accountNo,
                    remark,
                )
            }
        }
        run {
            lazyColumn.item {
                submitSection(
                    submitting,
                    ctx,
                    scope,
                    available,
                    balanceError,
                    amountInput,
                    minWithdraw,
                    bankName,
                    accountName,
                    accountNo,
                    remark,
                    withdrawList,
                    withdrawalError,
                )
            }
        }
        run {
            lazyColumn.item {
                withdrawalRecordHeader()
            }
        }
        // The empty-or-list choice uses the list value at the moment invoke runs, so an empty
        // history shows one placeholder row carrying withdrawalError instead of any cards.
        val withdrawals = withdrawList.value
        if (withdrawals.isEmpty()) {
            run {
                lazyColumn.item {
                    emptyWithdrawalState(
                        withdrawalError,
                    )
                }
            }
        } else {
            val withdrawals = withdrawList.value
            // Rows are keyed by withdrawalNo, so each withdrawal keeps its row state when the list
            // changes; lazy lists reject duplicate keys, so the numbers must be unique.
            val key: ((DriverWithdrawal) -> Any)? = { item: DriverWithdrawal ->
                item.withdrawalNo
            }
            // Every withdrawal row reports a null content type, so all cards share one type.
            val contentType: (DriverWithdrawal) -> Any? = { _: DriverWithdrawal ->
                null
            }
            // The count and index lambdas read the same captured snapshot; with three withdrawals,
            // index 2 maps to the third entry for both its key and its card.
            lazyColumn.items(
                withdrawals.size,
                key?.let { key ->
                    { index: Int ->
                        key(withdrawals[index])
                    }
                },
                { index: Int ->
                    contentType(withdrawals[index])
                },
            ) { index: Int ->
                val withdrawal = withdrawals[index]
                // The server status is converted before rendering, and the card content receives
                // only the converted value alongside the withdrawal.
                val displayStatus = WithdrawalStatusMapper.fromServerStatus(withdrawal.status)

                Card(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp).fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White,
                    ),
                    shape = RoundedCornerShape(10.dp),
                    elevation = CardDefaults.cardElevation(
                        defaultElevation = 1.dp,
                    ),
                    content = {
                        withdrawalCardContent(
                            withdrawal,
                            displayStatus,
                        )
                    },
                )
            }
        }
        // The spacer is added after either branch, so it always ends the list.
        run {
            lazyColumn.item {
                withdrawalBottomSpace()
            }
        }
    }
}
