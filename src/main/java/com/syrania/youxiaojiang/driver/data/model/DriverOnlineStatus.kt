package com.syrania.youxiaojiang.driver.data.model

/**
 * 司机上下班状态数据类
 */
data class DriverOnlineStatus(
    val id: Long? = null,
    val driverId: Long? = null,
    val isOnline: Boolean = false,
    val currentLat: Double? = null,             // 纬度
    val currentLng: Double? = null,             // 经度
    val accuracy: Double? = null,               // 定位精度
    val preferredDistanceKm: Int = 10,          // 愿意接单的最远距离（km）
    val serviceArea: String? = null,            // 服务区域
    val lastUpdate: String? = null
)
