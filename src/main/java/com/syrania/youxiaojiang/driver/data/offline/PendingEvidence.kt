/*
 * Holds one item of task evidence waiting in the offline queue: a local image path or uploaded
 * URL, a location fix, cash-on-delivery details, and retry bookkeeping.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.model.DriverRequestId

/**
 * Default ids are drawn only when an instance is constructed; copy() keeps the existing id and
 * requestId unless they are passed. When not supplied, mockLocation defaults to true and location
 * accuracy to NaN.
 */
data class PendingEvidence(
    val id: Long = OfflineQueuePersistence.nextId(),
    val ownerUid: Long = 0L,
    val taskId: Long,
    val type: String,
    val requestId: String = DriverRequestId.newId(),
    val localImagePath: String?,
    val uploadedUrl: String?,
    val uploadReceiptToken: String?,
    val lat: Double,
    val lng: Double,
    val locationCapturedAt: Long = 0L,
    val locationAccuracyMeters: Float = Float.NaN,
    val mockLocation: Boolean = true,
    val evidenceCapturedAt: Long = 0L,
    val remark: String?,
    val codCollected: Boolean,
    val codReceivedAmount: String?,
    val codCollectionReference: String?,
    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    val lastError: String? = null
)
