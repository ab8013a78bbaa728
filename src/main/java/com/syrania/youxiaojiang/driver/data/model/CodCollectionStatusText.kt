/*
 * Maps a COD collection status to Chinese display text, ignoring case and surrounding spaces; null
 * or unknown values get a fallback message.
 */
package com.syrania.youxiaojiang.driver.data.model

object CodCollectionStatusText {

    fun display(status: String?): String {
        return when (status?.trim()?.lowercase()) {
            "pending_report" -> "待申报实收"
            "reported" -> "已申报，待财务核验"
            "verified" -> "财务已核验"
            "rejected" -> "财务已驳回，请补充说明后重报"
            else -> "状态待服务端核对"
        }
    }
}
