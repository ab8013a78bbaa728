/*
 * Exposes the message reload as a no-argument function: each call launches a ReloadCoroutine in
 * the given scope, which reloads messages using the state machine, the tab index state and the
 * shared load state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReloadCallback(
    private val scope: CoroutineScope,
    private val stateMachine: DriverMessageLoadStateMachine,
    private val tabIdx: MutableState<Int>,
    private val loadState: MutableState<DriverMessageLoadState>
) : (() -> Unit) {
    override fun invoke() {
        scope.launch {
            ReloadCoroutine(stateMachine, tabIdx, loadState)()
        }
    }
}
