/*
 * Clears the pending integrity confirmation without calling the queue. ResolveIntegrityAction
 * clears the same state only after it tries to resolve.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.offline.TaskQueueIntegrityConfirmation

internal class DismissIntegrityConfirmAction(
    private val integrityConfirmation: MutableState<TaskQueueIntegrityConfirmation?>
) : () -> Unit {
    override fun invoke() {
        integrityConfirmation.value = null
    }
}
