/*
 * Turns a failure to go online into a user-facing toast string, chosen by error type.
 */
package com.syrania.youxiaojiang.driver.ui

import java.io.IOException
import retrofit2.HttpException

fun Throwable.onlineFailureToast(): String = when (this) {
    is HttpException -> when (code()) {
        401 -> "登录已过期，请重新登录"
        403 -> "当前账号不是配送员账号，请用验证码完成配送员注册"
        else -> "上线失败: HTTP ${code()}"
    }
    is IOException -> "网络连接失败，请检查网络后重试"
    else -> "上线失败: ${message?.take(60) ?: "请稍后重试"}"
}
