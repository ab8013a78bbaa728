package com.syrania.youxiaojiang.driver.data.model

/**
 * 单条顾客评价；tags 以 , ; 、 任一分隔
 */
data class DriverRating(
    val id: Long,
    val rating: Int,
    val customerName: String? = null,
    val comment: String? = null,
    val tags: String? = null,
    val reply: String? = null,
    val hasReply: Boolean? = null,
    val createTime: String? = null
)
