/*
 * Turns a server withdrawal status string into a display label and a paid flag.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

object WithdrawalStatusMapper {
    /**
     * Trims and lowercases first, so " PAID " matches paid; null or unknown values get the
     * fallback label, and only paid sets isPaid.
     */
    fun fromServerStatus(status: String?): WithdrawalStatusPresentation =
        when (status?.trim()?.lowercase()) {
            "pending_review" -> WithdrawalStatusPresentation("申请已提交，待财务审核", isPaid = false)
            "approved" -> WithdrawalStatusPresentation("审核通过待打款", isPaid = false)
            "rejected" -> WithdrawalStatusPresentation("已驳回", isPaid = false)
            "paid" -> WithdrawalStatusPresentation("已实付", isPaid = true)
            else -> WithdrawalStatusPresentation("申请状态待确认", isPaid = false)
        }
}
