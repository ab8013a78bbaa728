/*
 * Describes one driver task event waiting to be synced, with optional location evidence, an
 * optional reason, a retry counter and the last error.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import java.util.UUID

/**
 * An ownerUid of 0 means the event is not yet owned; enqueue stamps the current owner.
 */
data class PendingTaskEvent(
    val id: String = UUID.randomUUID().toString(),
    val ownerUid: Long = 0L,
    val taskId: Long,
    val type: String,
    val requestId: String = DriverRequestId.newId(),
    val lat: Double? = null,
    val lng: Double? = null,
    val locationCapturedAt: Long = 0L,
    val locationAccuracyMeters: Float = Float.NaN,
    val mockLocation: Boolean = true,
    val reason: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    val lastError: String? = null
)
