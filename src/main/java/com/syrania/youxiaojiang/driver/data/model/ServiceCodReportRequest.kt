package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

/**
 * 司机 COD 申报请求。
 */
data class ServiceCodReportRequest(
    val receivedAmount: BigDecimal,
    val collectionReference: String? = null
)
