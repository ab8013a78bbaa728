/*
 * Decides from a COD stage and the collected flag whether the driver may report the received
 * amount, and builds the matching status text; a blank stage counts as pending.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

object ServiceCodStageContract {
    const val PENDING_REPORT = "pending_report"
    const val DRIVER_REPORTED = "driver_reported"
    const val CUSTOMER_CONFIRMED = "customer_confirmed"

    fun canDriverReport(stage: String?, codCollected: Boolean): Boolean {
        return !codCollected && (stage.isNullOrBlank() || stage == PENDING_REPORT)
    }

    fun stageText(stage: String?, codCollected: Boolean, amount: BigDecimal?): String {
        val rawAmount = amount?.stripTrailingZeros()?.toPlainString() ?: "-"
        // Order matters: a collected order with a blank stage hits the third branch before the
        // pending branch, so it never shows as pending.
        return when {
            codCollected && stage == CUSTOMER_CONFIRMED -> "顾客已确认现金付款，结算完成"
            !codCollected && stage == DRIVER_REPORTED -> "已申报实收 ¥$rawAmount，等待顾客确认付款并验收"
            codCollected && stage.isNullOrBlank() -> "历史收款标记缺少双事实，请联系平台核验"
            stage.isNullOrBlank() || stage == PENDING_REPORT -> "待申报实收 ¥$rawAmount"
            else -> "COD 状态异常，请刷新或联系平台"
        }
    }
}
