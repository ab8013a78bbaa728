package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

/**
 * 完工验收请求
 */
data class ServiceFinishRequest(
    val photosAfter: String,
    val uploadReceiptToken: String,
    val lat: Double,
    val lng: Double,
    val evidenceCapturedAt: Long,
    val partsAmount: BigDecimal = BigDecimal.ZERO,
    val laborAmount: BigDecimal = BigDecimal.ZERO
)
