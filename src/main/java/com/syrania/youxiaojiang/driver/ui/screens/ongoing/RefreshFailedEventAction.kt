/*
 * Click callback that re-runs one failed pending task event through refreshFailedEvent on a
 * coroutine. A per-task key in the shared busyActions set stops double taps while it runs. The
 * task list, load error and discard-confirmation states are handed through for refreshFailedEvent
 * to update.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.FailedTaskDiscardConfirmation
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 刷新本条失败操作 */
internal class RefreshFailedEventAction(
    private val failedEvent: PendingTaskEvent?,
    private val task: DeliveryTask,
    private val scope: CoroutineScope,
    private val busyActions: MutableState<Set<String>>,
    private val ctx: Context,
    private val tasks: MutableState<List<DeliveryTask>>,
    private val loadError: MutableState<String?>,
    private val discardConfirmation: MutableState<FailedTaskDiscardConfirmation?>
) : () -> Unit {
    override fun invoke() {
        // Without a failed event there is nothing to refresh, so the tap is ignored.
        val event = failedEvent ?: return
        // The key combines task and action, so task 42 gives "42:refresh-failed" and other actions
        // on the same task stay enabled.
        val key = "${task.id}:refresh-failed"
        if (key !in busyActions.value) {
            // The key is marked busy before the launch, so a second tap arriving before the
            // coroutine starts finds it and does nothing.
            busyActions.value = busyActions.value + key
            scope.launch {
                try {
                    refreshFailedEvent(ctx, tasks, loadError, discardConfirmation, event)
                } finally {
                    // Removing the key in finally clears it even when refreshFailedEvent throws or
                    // the scope is cancelled, so the action cannot stay stuck as busy.
                    busyActions.value = busyActions.value - key
                }
            }
        }
    }
}
