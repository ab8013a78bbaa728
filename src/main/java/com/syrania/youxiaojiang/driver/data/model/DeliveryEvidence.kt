/*
 * One evidence record linked to a task by taskId, where image, position, upload time and remark
 * may be absent.
 */
package com.syrania.youxiaojiang.driver.data.model

data class DeliveryEvidence(
    val id: Long,
    val taskId: Long,
    val type: String,
    val imageUrl: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val uploadAt: String? = null,
    val remark: String? = null
)
