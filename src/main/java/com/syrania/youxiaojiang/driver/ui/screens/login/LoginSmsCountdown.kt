/*
 * Requests an SMS code and, if that succeeds, runs a 60-second countdown, one step per second;
 * smsSending is cleared on success and again on every exit.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun sendSmsCodeWithCountdown(ctx: Context, workNo: MutableState<String>, phone: MutableState<String>, smsSending: MutableState<Boolean>, countdown: MutableState<Int>) {
    try {
        val ok = doSmsCode(ctx, workNo.value.trim(), phone.value)
        if (ok) {
            smsSending.value = false
            countdown.value = 60
            while (countdown.value > 0) {
                // Cancellation here leaves countdown at its current value; only smsSending is
                // reset.
                delay(1000)
                countdown.value -= 1
            }
        }
    } finally {
        smsSending.value = false
    }
}
