package com.syrania.youxiaojiang.driver.data.model

/**
 * 消息列表响应
 */
data class MessageListResp(
    val list: List<DriverMessage> = emptyList(),
    val total: Long = 0,
    val unreadCount: Long = 0,
    val page: Int = 0,
    val size: Int = 20
)
