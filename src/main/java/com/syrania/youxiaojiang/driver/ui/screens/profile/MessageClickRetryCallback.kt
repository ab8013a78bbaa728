/*
 * Launches MessageClickRetryCoroutine in the given scope for each message passed in, with the same
 * context, navigator, state machine and shared load state, and follows the same path as
 * MessageClickCallback.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.DriverMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageClickRetryCallback(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val nav: NavController,
    private val stateMachine: DriverMessageLoadStateMachine,
    private val loadState: MutableState<DriverMessageLoadState>
) : ((DriverMessage) -> Unit) {
    override fun invoke(msg: DriverMessage) {
        // Each call starts its own job and nothing is deduplicated, so repeated taps can run
        // several handlers at once.
        scope.launch {
            MessageClickRetryCoroutine(ctx, nav, msg, stateMachine, loadState)()
        }
    }
}
