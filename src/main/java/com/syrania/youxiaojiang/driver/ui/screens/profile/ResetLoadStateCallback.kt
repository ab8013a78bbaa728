/*
 * When invoked, copies the state machine's current state into the observable load state, so
 * composables that read loadState recompose with it.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ResetLoadStateCallback(
    private val stateMachine: DriverMessageLoadStateMachine,
    private val loadState: MutableState<DriverMessageLoadState>
) : (() -> Unit) {
    override fun invoke() {
        loadState.value = stateMachine.state
    }
}
