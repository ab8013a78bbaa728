/*
 * Turns a tap on a driver message into a coroutine that calls handleDriverMessageClick with
 * navigation, the state machine and a callback that republishes the machine's state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.DriverMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the function type itself, so an instance works as any (DriverMessage) -> Unit
 * handler.
 */
private class DriverMessageItemClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val controller: NavController,
    private val stateMachine: DriverMessageLoadStateMachine,
    private val loadState: MutableState<DriverMessageLoadState>,
) : (DriverMessage) -> Unit {

    override fun invoke(msg: DriverMessage) {
        // Each click launches a separate coroutine; nothing here cancels or awaits an earlier one.
        scope.launch {
            // Copies the state machine's state into loadState, so readers of that state see it.
            val retry: () -> Unit = { loadState.value = stateMachine.state }
            handleDriverMessageClick(
                context,
                controller,
                msg,
                stateMachine,
                retry,
            )
        }
    }
}
