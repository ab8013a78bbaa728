/*
 * Groups the fields for completing a delivery: evidence URL, upload receipt token, location fix
 * with accuracy and mock flag, capture times, and optional cod collection details.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

data class DeliveryCompletionRequest(
    val requestId: String,
    val evidenceUrl: String,
    val uploadReceiptToken: String,
    val lat: Double,
    val lng: Double,
    val accuracy: Double,
    val capturedAt: Long,
    val mockLocation: Boolean,
    val evidenceCapturedAt: Long,
    val remark: String? = null,
    val codCollected: Boolean? = null,
    val codReceivedAmount: BigDecimal? = null,
    val codCollectionReference: String? = null
)
