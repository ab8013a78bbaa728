/*
 * Request body for resubmitting a COD collection, where codCollected defaults to true.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

data class CodCollectionResubmissionRequest(
    val codCollected: Boolean = true,
    val codReceivedAmount: BigDecimal,
    val codCollectionReference: String,
)
