/*
 * Holds one fix's coordinates, capture time, accuracy and mock flag.
 */
package com.syrania.youxiaojiang.driver.service

data class DriverLocationSnapshot(
    val lat: Double,
    val lng: Double,
    val capturedAtMillis: Long,
    val accuracyMeters: Float,
    val isMock: Boolean,
)
