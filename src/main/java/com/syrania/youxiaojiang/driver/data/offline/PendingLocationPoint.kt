/*
 * Holds one recorded location fix waiting in the offline queue.
 */
package com.syrania.youxiaojiang.driver.data.offline

/**
 * When no id is given, each construction draws a fresh one from OfflineQueuePersistence.nextId().
 * ownerUid defaults to 0.
 */
data class PendingLocationPoint(
    val id: Long = OfflineQueuePersistence.nextId(),
    val ownerUid: Long = 0L,
    val lat: Double,
    val lng: Double,
    val accuracy: Float,
    val speed: Float,
    val bearing: Float,
    val altitude: Double,
    val timestamp: Long,
    /** 缺省时按模拟位置处理。 */
    val mockLocation: Boolean = true
)
