/*
 * Writes each reason it receives into the shared cancel-reason state, replacing any earlier text.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.runtime.MutableState

internal class CancelReasonChangeAction(private val cancelReason: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(reason: String) {
        cancelReason.value = reason
    }
}
