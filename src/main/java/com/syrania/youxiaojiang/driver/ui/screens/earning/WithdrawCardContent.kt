/*
 * Draws the bank card form: a heading, an explanatory note and four single-line outlined text
 * fields for bank name, account holder name, card number and remark, with 8dp gaps between them.
 * Every field reads its text from a MutableState passed in by the caller. Edits go back through a
 * handler object built around that same state, so the caller keeps the values and sees each
 * change. The composable holds no state of its own, and the handlers decide what text reaches each
 * state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/** Bank card form shown inside the withdraw card. */
@Composable
internal fun ColumnScope.WithdrawCardContent(
    bankName: MutableState<String>,
    accountName: MutableState<String>,
    accountNo: MutableState<String>,
    remark: MutableState<String>
) {
    // An inner Column inside the ColumnScope receiver gives the form its own 16dp padding on every
    // side.
    androidx.compose.foundation.layout.Column(
        Modifier.padding(
            16.dp
        )
    ) {
        androidx.compose.material3.Text(
            "收款银行卡",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.height(8F.dp)
        )
        androidx.compose.material3.Text(
            "当前仅支持银行卡转账；申请提交后需管理员审核并确认实际打款。",
            color = YxjColor.TextSecondary,
            fontSize = 11.sp
        )
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.height(8F.dp)
        )
        // The field shows only bankName.value, so a typed character appears only if BankNameInput
        // writes it into that state.
        androidx.compose.material3.OutlinedTextField(
            value = bankName.value,
            onValueChange = BankNameInput(bankName),
            modifier = Modifier.fillMaxWidth(),
            label = {
                androidx.compose.material3.Text(
                    "开户银行（必填）"
                )
            },
            singleLine = true
        )
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.height(8F.dp)
        )
        // Same pattern as the bank name field, with accountName as the single source of the
        // displayed text.
        androidx.compose.material3.OutlinedTextField(
            value = accountName.value,
            onValueChange = AccountNameInput(accountName),
            modifier = Modifier.fillMaxWidth(),
            label = {
                androidx.compose.material3.Text(
                    "开户人姓名（必填）"
                )
            },
            singleLine = true
        )
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.height(8F.dp)
        )
        // Characters other than letters, digits, whitespace and '-' are silently dropped, so a pasted
        // "6222 0000-1234" keeps its separators. The ASCII keyboard, not a number
        // pad, lets spaces and hyphens be typed.
        androidx.compose.material3.OutlinedTextField(
            value = accountNo.value,
            onValueChange = AccountNoInput(accountNo),
            modifier = Modifier.fillMaxWidth(),
            label = {
                androidx.compose.material3.Text(
                    "银行卡号（必填）"
                )
            },
            singleLine = true,
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Ascii)
        )
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.height(8F.dp)
        )
        // The remark field has no required marker in its label, unlike the three fields above.
        androidx.compose.material3.OutlinedTextField(
            value = remark.value,
            onValueChange = RemarkInput(remark),
            modifier = Modifier.fillMaxWidth(),
            label = {
                androidx.compose.material3.Text(
                    "银行备注（选填）"
                )
            },
            singleLine = true
        )
    }
}
