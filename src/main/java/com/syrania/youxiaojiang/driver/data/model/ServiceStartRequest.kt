/*
 * Carries the pre-service photos, the upload receipt token, the location and the time the evidence
 * was captured.
 */
package com.syrania.youxiaojiang.driver.data.model

data class ServiceStartRequest(
    val photosBefore: String,
    val uploadReceiptToken: String,
    val lat: Double,
    val lng: Double,
    val evidenceCapturedAt: Long,
)
