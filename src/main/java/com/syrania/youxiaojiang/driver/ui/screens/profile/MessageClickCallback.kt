/*
 * Adapts a tap on a driver message into a plain function value: each call starts the click
 * handling in a coroutine with the tapped message, the context, the navigator and the shared load
 * state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.DriverMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageClickCallback(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val nav: NavController,
    private val stateMachine: DriverMessageLoadStateMachine,
    private val loadState: MutableState<DriverMessageLoadState>
) : ((DriverMessage) -> Unit) {
    override fun invoke(msg: DriverMessage) {
        // launch returns at once, and the handler runs in scope, so cancelling scope also cancels
        // any click still in progress.
        scope.launch {
            MessageClickCoroutine(ctx, nav, msg, stateMachine, loadState)()
        }
    }
}
