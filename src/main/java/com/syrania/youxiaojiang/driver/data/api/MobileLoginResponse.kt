package com.syrania.youxiaojiang.driver.data.api

import com.google.gson.annotations.SerializedName

/**
 * 移动端登录响应：与 LoginResp 相同，另带服务端确认的工号。
 */
data class MobileLoginResponse(
    val token: String? = null,
    @SerializedName(value = "uid", alternate = ["userId", "id"])
    val uid: Long? = null,
    val workNo: String? = null,
    val phone: String? = null,
    val name: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    /** 用户角色 */
    val role: String? = null,
    /** 错误信息 */
    val error: String? = null,
)
