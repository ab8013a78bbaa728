/*
 * A click handler that refreshes one failed event in scope. It takes a per-event busy key in the
 * shared set, runs refreshFailedEvent with the task list, load-error and discard-confirmation
 * states, then releases the key.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.FailedTaskDiscardConfirmation
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 刷新失败事件的状态；同一事件的刷新执行期间不会重复触发。 */
internal class RefreshFailedEvent(
    private val actionKeyPrefix: String,
    private val scope: CoroutineScope,
    private val busyActionsState: MutableState<Set<String>>,
    private val event: PendingTaskEvent,
    private val ctx: Context,
    private val tasksState: MutableState<List<DeliveryTask>>,
    private val loadErrorState: MutableState<String?>,
    private val discardConfirmationState: MutableState<FailedTaskDiscardConfirmation?>
) : () -> Unit {

    override fun invoke() {
        // With prefix "failed:u1:7", the key is "failed:u1:7:refresh", which is distinct from the
        // same event's retry key.
        val actionKey = actionKeyPrefix + ":refresh"
        if (actionKey in busyActionsState.value) return
        busyActionsState.value = busyActionsState.value + actionKey
        scope.launch {
            refreshFailedEvent(
                ctx,
                tasksState,
                loadErrorState,
                discardConfirmationState,
                event
            )
            // Removing the key in the same coroutine re-enables the action only after
            // refreshFailedEvent has returned.
            busyActionsState.value = busyActionsState.value - actionKey
        }
    }
}
