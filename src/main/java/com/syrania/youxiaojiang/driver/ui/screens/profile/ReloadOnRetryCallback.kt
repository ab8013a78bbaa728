/*
 * Launches a ReloadOnRetryCoroutine in the given scope on every call, which takes the same
 * reloadDriverMessages path as ReloadCallback with the same state machine, tab index and load
 * state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReloadOnRetryCallback(
    private val scope: CoroutineScope,
    private val stateMachine: DriverMessageLoadStateMachine,
    private val tabIdx: MutableState<Int>,
    private val loadState: MutableState<DriverMessageLoadState>
) : (() -> Unit) {
    override fun invoke() {
        scope.launch {
            ReloadOnRetryCoroutine(stateMachine, tabIdx, loadState)()
        }
    }
}
