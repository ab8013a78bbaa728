package com.syrania.youxiaojiang.driver.data.model

/**
 * 结构化服务动作可用性；不包含订单原始快照或地址字段。
 */
data class ServiceActionAvailability(
    val enabled: Boolean,
    val reason: String? = null
)
