/*
 * Performs an SMS-code login inside serializeDriverLogin; whether it succeeds, fails or throws,
 * the attempt is then finished in TokenStore and pending driver logouts are retried in the
 * background.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.session.retryPendingDriverLogoutsInBackground
import com.syrania.youxiaojiang.driver.data.session.serializeDriverLogin
import com.syrania.youxiaojiang.driver.data.store.TokenStore

internal suspend fun loginWithSmsCode(ctx: Context, loginAttempt: Long, workNo: MutableState<String>, phone: MutableState<String>, smsCode: MutableState<String>, loading: MutableState<Boolean>, onLoggedIn: () -> Unit) {
    val ok = try {
        serializeDriverLogin { doSmsLogin(ctx, workNo.value.trim(), phone.value, smsCode.value, loginAttempt) }
    } finally {
        // Only the attempt that is still current may clear the loading flag.
        val isCurrentAttempt = TokenStore.isLoginAttemptCurrent(loginAttempt)
        TokenStore.finishLoginAttempt(loginAttempt)
        retryPendingDriverLogoutsInBackground()
        if (isCurrentAttempt) loading.value = false
    }
    // Reached only if no exception escaped, so onLoggedIn fires after cleanup and only for a true
    // result.
    if (ok) onLoggedIn()
}
