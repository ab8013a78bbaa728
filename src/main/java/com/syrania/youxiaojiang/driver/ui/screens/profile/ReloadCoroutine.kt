/*
 * Suspend wrapper that passes the state machine, tab index state and load state to
 * reloadDriverMessages and returns when that call finishes.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ReloadCoroutine(
    private val stateMachine: DriverMessageLoadStateMachine,
    private val tabIdx: MutableState<Int>,
    private val loadState: MutableState<DriverMessageLoadState>
) {
    suspend operator fun invoke() {
        reloadDriverMessages(stateMachine, tabIdx, loadState)
    }
}
