/*
 * Runs a password login from the screen's state holders, reading their values only when the
 * suspend call runs, not when the lambda is built.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loginWithPassword(ctx: Context, loginAttempt: Long, workNo: MutableState<String>, phone: MutableState<String>, password: MutableState<String>): Boolean {
    // Only the work number is trimmed; phone and password pass through as typed.
    return doLogin(ctx, workNo.value.trim(), phone.value, password.value, loginAttempt)
}

/** The password login as the body that [LoginAttemptCoroutine] serialises. */
internal fun LoginAttemptBody(ctx: Context, loginAttempt: Long, workNo: MutableState<String>, phone: MutableState<String>, password: MutableState<String>): suspend () -> Boolean =
    { loginWithPassword(ctx, loginAttempt, workNo, phone, password) }
