/*
 * Makes the same copy as ResetLoadStateCallback: on each call, the load state takes the state
 * machine's current state and nothing else changes.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ResetLoadStateOnlyCallback(
    private val stateMachine: DriverMessageLoadStateMachine,
    private val loadState: MutableState<DriverMessageLoadState>
) : (() -> Unit) {
    override fun invoke() {
        loadState.value = stateMachine.state
    }
}
