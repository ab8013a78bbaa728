/*
 * Wraps one message click as a suspend call that hands the message to handleDriverMessageClick,
 * along with a new callback that copies the state machine's current state into the shared load
 * state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.DriverMessage

internal class MessageClickCoroutine(
    private val ctx: Context,
    private val nav: NavController,
    private val msg: DriverMessage,
    private val stateMachine: DriverMessageLoadStateMachine,
    private val loadState: MutableState<DriverMessageLoadState>
) {
    suspend operator fun invoke() {
        handleDriverMessageClick(ctx, nav, msg, stateMachine, ResetLoadStateCallback(stateMachine, loadState))
    }
}
