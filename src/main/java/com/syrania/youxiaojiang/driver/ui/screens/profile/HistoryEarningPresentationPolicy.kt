/*
 * Turns a backend earning status and raw amounts into a label and a two-decimal amount text. Both
 * amounts go through the same money parser. The status then decides whether the confirmed or the
 * estimated amount is shown.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 只读取后端状态与非负收益；未识别的状态不把预计收益升级成已入账。
 */
object HistoryEarningPresentationPolicy {
    fun resolve(
        earningStatus: String?,
        earningAmount: Any?,
        estimatedReward: Any?,
    ): HistoryEarningPresentation {
        // Trimming and lowercasing means " Settled" still matches "settled".
        val status = earningStatus?.trim()?.lowercase()
        val confirmed = earningAmount.money()
        val estimated = estimatedReward.money()
        return when {
            // The confirmed amount wins only with status settled or absent. A negative or
            // unparseable amount falls through to the generic estimated label.
            confirmed != null && (status == "settled" || status == null) -> HistoryEarningPresentation("已入账", confirmed)
            status == "pending_finance_verification" || status == "reported" -> HistoryEarningPresentation("预计收入 · 待财务核验", estimated)
            status == "pending_correction" || status == "rejected" -> HistoryEarningPresentation("预计收入 · 收款申报待更正", estimated)
            status == "verified_pending_record" || status == "verified" -> HistoryEarningPresentation("收款已核验 · 收益待入账", estimated)
            status == "pending_report" -> HistoryEarningPresentation("预计收入 · 待申报收款", estimated)
            else -> HistoryEarningPresentation("预计收入 · 待入账", estimated)
        }
    }

    /**
     * A null receiver becomes the text "null", which BigDecimal rejects. That, like any other bad
     * text, yields null through runCatching.
     */
    private fun Any?.money(): String? = runCatching {
        val value = BigDecimal(toString().trim())
        // For example "12.345" gives "12.35" and "-1" gives null.
        if (value.signum() < 0) null else value.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }.getOrNull()
}
