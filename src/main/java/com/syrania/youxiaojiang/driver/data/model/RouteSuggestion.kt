package com.syrania.youxiaojiang.driver.data.model

/**
 * 路由优化建议
 */
data class RouteSuggestion(
    val taskId: Long,
    val sequence: Int,
    val estDistance: Double? = null,
    val estTimeMinute: Int? = null
)
