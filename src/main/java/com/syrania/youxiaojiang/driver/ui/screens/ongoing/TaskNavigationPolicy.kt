package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

/**
 * Pure derivation from task.status → navigation target.
 *
 *   accepted/pending           – target is the pickup address
 *   picked/arrived/delivered   – target is the delivery address
 *
 * Returns null for any other status.
 */
fun taskNavigationTarget(task: DeliveryTask): TaskNavigationTarget? {
    // Kotlin's lowercase() is locale-independent, so "Picked" and "PICKED" match the same branch.
    return when (task.status.lowercase()) {
        "accepted", "pending" -> {
            // Bad coordinates still yield a target, with null lat and lng, so the address alone
            // remains usable.
            val to = validPair(task.pickupLat, task.pickupLng)
            TaskNavigationTarget(
                label = "去取货",
                address = task.pickupAddress?.takeIf { it.isNotBlank() } ?: "取货点",
                lat = to?.first,
                lng = to?.second,
            )
        }
        "picked", "arrived", "delivered" -> {
            val to = validPair(task.deliveryLat, task.deliveryLng)
            TaskNavigationTarget(
                label = "去送达",
                address = task.deliveryAddress?.takeIf { it.isNotBlank() } ?: "送货点",
                lat = to?.first,
                lng = to?.second,
            )
        }
        else -> null
    }
}

/**
 * Returns the (lat, lng) pair only when both parts are present, finite and
 * within the Earth-coordinate envelope.
 */
private fun validPair(lat: Double?, lng: Double?): Pair<Double, Double>? {
    // One missing half discards the whole pair.
    if (lat == null || lng == null) return null
    if (lat.isNaN() || lat.isInfinite() || lng.isNaN() || lng.isInfinite()) return null
    // Bounds are inclusive: latitude 90.0 passes, 90.1 is rejected.
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
    return lat to lng
}
