package com.syrania.youxiaojiang.driver.data.model

/**
 * 检查升级响应
 */
data class CheckUpgradeResp(
    val upgraded: Boolean,
    val newLevel: Int? = null,
    val message: String
)
