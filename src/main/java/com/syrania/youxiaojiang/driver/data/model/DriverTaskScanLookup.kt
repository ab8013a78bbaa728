/*
 * Task record checked by DriverScanContract.decide, which requires positive ids and a non-blank
 * status.
 */
package com.syrania.youxiaojiang.driver.data.model

data class DriverTaskScanLookup(
    val taskId: Long, val orderId: Long, val orderNo: String? = null,
    val status: String, val pickupAddress: String? = null, val deliveryAddress: String? = null
)
