package com.syrania.youxiaojiang.driver.data.model

import com.google.gson.annotations.SerializedName

// ==================== 认证相关 ====================

/**
 * 登录响应
 */
data class LoginResp(
    val token: String? = null,
    @SerializedName(value = "uid", alternate = ["userId", "id"])
    val uid: Long? = null,
    val phone: String? = null,
    val name: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    /** 用户角色 */
    val role: String? = null,
    /** 错误信息 */
    val error: String? = null
)
