/*
 * Clears the pending discard confirmation without calling the queue. DiscardFailedTaskAction
 * clears the same state only after it tries the discard.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.offline.FailedTaskDiscardConfirmation

internal class DismissDiscardConfirmAction(
    private val discardConfirmation: MutableState<FailedTaskDiscardConfirmation?>
) : () -> Unit {
    override fun invoke() {
        discardConfirmation.value = null
    }
}
