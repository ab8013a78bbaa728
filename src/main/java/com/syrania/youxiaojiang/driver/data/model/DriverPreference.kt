package com.syrania.youxiaojiang.driver.data.model

/**
 * 司机偏好：接单半径与通知方式
 */
data class DriverPreference(
    val maxDistanceKm: Int,
    val notifySoundEnabled: Boolean,
    val notifyVibrateEnabled: Boolean
)

/**
 * 保存偏好的请求体，字段与 [DriverPreference] 相同
 */
data class DriverPreferenceUpdateRequest(
    val maxDistanceKm: Int,
    val notifySoundEnabled: Boolean,
    val notifyVibrateEnabled: Boolean
)
