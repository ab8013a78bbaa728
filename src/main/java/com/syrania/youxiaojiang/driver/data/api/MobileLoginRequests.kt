package com.syrania.youxiaojiang.driver.data.api

/** 短信验证码请求（scene 为 mobile_login）。 */
data class MobileSmsCodeRequest(
    val workNo: String,
    val phone: String,
    val company: String,
    val scene: String,
    val client: String,
)

/** 短信验证码登录请求。 */
data class MobileSmsLoginRequest(
    val workNo: String,
    val phone: String,
    val code: String,
    val company: String,
    val client: String,
)

/** 密码登录请求。 */
data class MobilePasswordLoginRequest(
    val workNo: String,
    val phone: String,
    val password: String,
    val company: String,
    val client: String,
)
