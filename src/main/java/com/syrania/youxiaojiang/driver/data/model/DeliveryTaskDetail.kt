/*
 * Bundles a delivery task with its evidence list and optional distances from the pickup and
 * delivery points.
 */
package com.syrania.youxiaojiang.driver.data.model

data class DeliveryTaskDetail(
    val task: DeliveryTask,
    val evidences: List<DeliveryEvidence> = emptyList(),
    val distanceFromPickup: Double? = null,
    val distanceFromDelivery: Double? = null
)
