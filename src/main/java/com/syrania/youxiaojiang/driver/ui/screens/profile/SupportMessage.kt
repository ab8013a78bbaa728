package com.syrania.youxiaojiang.driver.ui.screens.profile

/**
 * Private to this file. Messages built without a type count as text.
 */
private data class SupportMessage(
    val id: Long,
    val fromRole: String,
    val content: String,
    val createTime: String,
    val msgType: String = "text",
)
