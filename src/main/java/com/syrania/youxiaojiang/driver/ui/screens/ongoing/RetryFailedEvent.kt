/*
 * A click handler that retries one failed event in scope. It takes a busy key in the shared set
 * before launching retryFailedEvent with the reload counter state, and releases the key afterward.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 重试失败事件；同一事件的重试执行期间不会重复触发。
 */
internal class RetryFailedEvent(
    private val actionKeyPrefix: String,
    private val scope: CoroutineScope,
    private val busyActionsState: MutableState<Set<String>>,
    private val event: PendingTaskEvent,
    private val ctx: Context,
    private val reloadKeyState: MutableIntState
) : () -> Unit {

    override fun invoke() {
        // The ":retry" suffix keeps this key apart from the refresh key, so a retry and a refresh
        // of one event are not blocked by each other.
        val actionKey = actionKeyPrefix + ":retry"
        if (actionKey in busyActionsState.value) return
        busyActionsState.value = busyActionsState.value + actionKey
        scope.launch {
            retryFailedEvent(ctx, reloadKeyState, event)
            busyActionsState.value = busyActionsState.value - actionKey
        }
    }
}
