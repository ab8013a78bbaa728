package com.syrania.youxiaojiang.driver.data.model

/**
 * 【DriverMessage】- 消息数据模型，表示司机收到的消息
 */
data class DriverMessage(
    val id: Long,
    val driverId: Long,
    val type: String,
    val title: String,
    val body: String? = null,
    val refId: Long? = null,
    val refType: String? = null,
    val icon: String? = null,
    val isRead: Boolean = false,
    val createTime: String? = null,
    val readTime: String? = null
)
