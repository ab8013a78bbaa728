/*
 * Sets the cancel-target state to null. CancelTaskConfirmAction does the same just before it
 * starts its save.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

internal class ClearCancelTaskAction(private val cancelTask: MutableState<DeliveryTask?>) :
    () -> Unit {
    override fun invoke() {
        cancelTask.value = null
    }
}
