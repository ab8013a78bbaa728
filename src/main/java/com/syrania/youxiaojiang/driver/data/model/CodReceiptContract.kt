/*
 * Checks a typed COD received amount in two modes. Online submission requires the amount to equal
 * the expected amount by value. Offline sync only requires the same format and a positive value.
 * Both modes trim the text, match it against the pattern and then parse it to BigDecimal.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal
import kotlin.text.Regex

/**
 * COD 实收金额的客户端校验：只拦明显错误（空、非数字、0、超 2 位小数）。
 */
object CodReceiptContract {

    /**
     * 仅 `\d+(\.\d{1,2})?`：整数或最多两位小数，无符号、无科学计数法、无分隔符。
     *
     * "0" 也命中，由 validate 的 parsed <= 0 判定剔除。
     */
    private val amountPattern = Regex("""^\d+(?:\.\d{1,2})?$""")

    /**
     * 用于在线提交。返回解析后的金额（与应收金额按数值比较），或一条友好错误。
     */
    fun validate(expectedAmount: BigDecimal?, receivedAmountText: String): CodReceiptValidation {
        // A null, zero or negative expected amount fails before the input is looked at.
        val expected = expectedAmount?.takeIf { it > BigDecimal.ZERO }
            ?: return CodReceiptValidation(error = "应收金额异常，请返回任务列表刷新后重试")
        val trimmed = receivedAmountText.trim()
        if (trimmed.isBlank()) {
            return CodReceiptValidation(error = "请填写实收金额")
        }
        if (!amountPattern.matches(trimmed)) {
            return CodReceiptValidation(error = "实收金额仅支持最多两位小数")
        }
        val parsed = trimmed.toBigDecimalOrNull()
            ?: return CodReceiptValidation(error = "请输入正确的实收金额")
        if (parsed <= BigDecimal.ZERO) {
            return CodReceiptValidation(error = "实收金额必须大于 0")
        }
        // compareTo ignores scale, so "12.5" matches an expected 12.50, which equals() would
        // reject.
        if (parsed.compareTo(expected) != 0) {
            return CodReceiptValidation(error = "实收金额须与应收金额 ¥${expected.toPlainString()} 一致")
        }
        return CodReceiptValidation(amount = parsed)
    }

    /**
     * 仅用于离线排队场景的底线校验：只校验格式且金额大于 0，不比对应收金额。
     * 返回 null 表示无法解析为合法金额。
     */
    fun parseForOfflineSync(receivedAmountText: String?): BigDecimal? {
        val trimmed = receivedAmountText?.trim().orEmpty()
        // A null input becomes an empty string, which the pattern rejects.
        if (!amountPattern.matches(trimmed)) return null
        val parsed = trimmed.toBigDecimalOrNull() ?: return null
        return parsed.takeIf { it > BigDecimal.ZERO }
    }
}
