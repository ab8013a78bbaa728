/*
 * Checks raw withdrawal form text against the balance and the minimum amount, then normalizes the
 * fields. It returns either a ValidatedWithdrawalInput or an error message. Checks run in a fixed
 * order, and the first failure's message is the one returned.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import java.math.BigDecimal
import java.math.RoundingMode

internal object WithdrawalRequestPolicy {
    /**
     * Allows 8 to 80 characters of letters, digits and hyphens, checked after whitespace is
     * removed.
     */
    private val accountNumberPattern = Regex("[0-9A-Za-z-]{8,80}")

    fun validate(
        amountInput: String,
        availableBalance: BigDecimal,
        minWithdrawAmount: BigDecimal,
        bankName: String,
        accountName: String,
        accountNo: String,
        remark: String
    ): WithdrawalRequestValidation {
        val amount = amountInput.trim().toBigDecimalOrNull()
            ?: return invalid("请输入有效金额")
        // Rejects zero, negatives and more than two decimals. For example, "12.345" fails, while
        // "1e2" parses with scale -2 and passes.
        if (amount <= BigDecimal.ZERO || amount.scale() > 2) {
            return invalid("请输入有效金额")
        }
        if (amount < minWithdrawAmount) {
            // A minimum of 10 is shown as "10.00".
            return invalid("单笔提现不得低于 ¥${minWithdrawAmount.setScale(2, RoundingMode.HALF_UP)}")
        }
        if (amount > availableBalance) return invalid("金额超过可提现余额")

        val normalizedBank = bankName.trim()
        val normalizedName = accountName.trim()
        // Removes all internal whitespace, so "6222 0000 1111" becomes "622200001111".
        val normalizedAccount = accountNo.filterNot { it.isWhitespace() }.trim()
        if (normalizedBank.isEmpty() || normalizedBank.length > 80 ||
            normalizedName.isEmpty() || normalizedName.length > 80 ||
            !accountNumberPattern.matches(normalizedAccount)
        ) {
            return invalid("请填写有效开户行、收款人和银行卡号")
        }

        // A blank remark becomes null rather than an empty string.
        val normalizedRemark = remark.trim().takeIf(String::isNotEmpty)
        if (normalizedRemark != null && normalizedRemark.length > 300) {
            return invalid("申请备注不能超过300字")
        }
        return WithdrawalRequestValidation(
            input = ValidatedWithdrawalInput(
                amount = amount.setScale(2, RoundingMode.UNNECESSARY).toPlainString(),
                paymentMethod = "bank_transfer",
                bankName = normalizedBank,
                accountName = normalizedName,
                accountNo = normalizedAccount,
                remark = normalizedRemark
        )
        )
    }

    private fun invalid(message: String) = WithdrawalRequestValidation(error = message)
}
