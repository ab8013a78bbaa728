/*
 * Opens cancellation for a task by putting it into shared state with an empty reason, but only if
 * sync state does not block progress and the task is not busy.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.TaskActionSyncState

internal class CancelTaskAction(
    private val syncState: TaskActionSyncState,
    private val taskBusy: Boolean,
    private val task: DeliveryTask,
    private val cancelTask: MutableState<DeliveryTask?>,
    private val cancelReason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (!syncState.blocksProgress && !taskBusy) {
            cancelTask.value = task
            // The reason is cleared so text from an earlier cancellation is not carried over.
            cancelReason.value = ""
        }
    }
}
