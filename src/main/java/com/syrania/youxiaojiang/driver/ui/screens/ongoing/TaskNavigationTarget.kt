package com.syrania.youxiaojiang.driver.ui.screens.ongoing

/**
 * Label, address and optional coordinates of the current navigation leg.
 * Pure data — no SDK types.
 */
data class TaskNavigationTarget(
    val label: String,
    val address: String,
    val lat: Double?,
    val lng: Double?,  // longitude
)
