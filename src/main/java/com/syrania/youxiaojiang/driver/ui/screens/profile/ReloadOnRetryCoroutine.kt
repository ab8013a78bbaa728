/*
 * Suspends on reloadDriverMessages with the given state machine, tab index and load state, which
 * is the same call ReloadCoroutine makes.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ReloadOnRetryCoroutine(
    private val stateMachine: DriverMessageLoadStateMachine,
    private val tabIdx: MutableState<Int>,
    private val loadState: MutableState<DriverMessageLoadState>
) {
    suspend operator fun invoke() {
        reloadDriverMessages(stateMachine, tabIdx, loadState)
    }
}
