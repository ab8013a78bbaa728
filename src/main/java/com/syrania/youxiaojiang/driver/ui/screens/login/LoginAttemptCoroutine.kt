/*
 * Runs one driver login through serializeDriverLogin, then settles the attempt in TokenStore and
 * retries pending logouts even if the login throws. The loading flag is cleared only when this
 * attempt was still current, and onLoggedIn is called only after a true result.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import androidx.compose.runtime.MutableState

/**
 * 登录尝试协程：串行执行司机登录，结束后清理登录尝试状态。
 */
internal class LoginAttemptCoroutine(
    private val loginAttempt: Long,
    private val onLoggedIn: () -> Unit,
    private val ctx: android.content.Context,
    private val workNo: MutableState<String>,
    private val phone: MutableState<String>,
    private val password: MutableState<String>,
    private val loading: MutableState<Boolean>
) {
    suspend fun run() {
        val loggedIn = try {
            com.syrania.youxiaojiang.driver.data.session.serializeDriverLogin(
                LoginAttemptBody(
                    ctx = ctx,
                    loginAttempt = loginAttempt,
                    workNo = workNo,
                    phone = phone,
                    password = password
                )
            )
        } finally {
            // Read before finishLoginAttempt, so the check sees the state from before this attempt
            // is finished.
            val stillCurrentLoginAttempt = com.syrania.youxiaojiang.driver.data.store.TokenStore.isLoginAttemptCurrent(loginAttempt)
            com.syrania.youxiaojiang.driver.data.store.TokenStore.finishLoginAttempt(loginAttempt)
            com.syrania.youxiaojiang.driver.data.session.retryPendingDriverLogoutsInBackground()
            // 仅当“当前尝试”仍匹配时，才清除 loading。
            if (stillCurrentLoginAttempt) {
                loading.value = false
            }
        }
        // If the login throws, the exception leaves run after the finally block, so onLoggedIn is
        // skipped.
        if (loggedIn) {
            onLoggedIn()
        }
    }
}
