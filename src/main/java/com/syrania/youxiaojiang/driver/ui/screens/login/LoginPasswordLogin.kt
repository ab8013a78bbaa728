package com.syrania.youxiaojiang.driver.ui.screens.login

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loginWithPassword(ctx: Context, loginAttempt: Long, workNo: MutableState<String>, phone: MutableState<String>, password: MutableState<String>): Boolean {
    // Only the work number is trimmed. Phone and password are passed as typed.
    return doLogin(ctx, workNo.value.trim(), phone.value, password.value, loginAttempt)
}
