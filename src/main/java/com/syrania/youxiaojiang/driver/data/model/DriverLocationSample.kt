package com.syrania.youxiaojiang.driver.data.model

/**
 * 司机定位样本，交由 DriverLocationPayload 做字段投影。
 */
data class DriverLocationSample(
    val lat: Double,
    val lng: Double,
    val accuracyMeters: Float,
    /** 本次定位的发生时间（毫秒）。 */
    val capturedAtMillis: Long,
    /** 模拟位置标记。 */
    val mockLocation: Boolean
)
