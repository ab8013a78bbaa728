/*
 * Dismisses the leave-page confirmation by clearing its flag when called as a no-argument
 * callback.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.runtime.MutableState

internal class CancelLeaveConfirmation(
    private val confirmLeave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
    }
}
