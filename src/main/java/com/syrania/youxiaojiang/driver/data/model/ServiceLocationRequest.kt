package com.syrania.youxiaojiang.driver.data.model

/**
 * 服务事件位置请求
 */
data class ServiceLocationRequest(
    val lat: Double,
    val lng: Double
)
