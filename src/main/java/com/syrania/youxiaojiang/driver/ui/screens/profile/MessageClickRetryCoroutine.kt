/*
 * Runs one message through handleDriverMessageClick exactly as MessageClickCoroutine does, with a
 * new ResetLoadStateCallback that updates the shared load state from the state machine whenever it
 * is invoked.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.DriverMessage

internal class MessageClickRetryCoroutine(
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
