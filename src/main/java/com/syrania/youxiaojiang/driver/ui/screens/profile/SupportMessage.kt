package com.syrania.youxiaojiang.driver.ui.screens.profile

/**
 * Messages built without a type count as text.
 */
internal data class SupportMessage(
    val id: Long,
    val fromRole: String,
    val content: String,
    val createTime: String,
    val msgType: String = "text",
)
