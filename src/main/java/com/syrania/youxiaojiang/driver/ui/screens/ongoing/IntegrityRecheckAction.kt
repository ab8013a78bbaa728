/*
 * A click handler that rechecks queue integrity in scope. It holds actionKey in the shared busy
 * set while refreshIntegrityBlocker runs with the task, error, reload-counter and confirmation
 * states and the possibly null blocker.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.TaskEventQueueIntegrityBlocker
import com.syrania.youxiaojiang.driver.data.offline.TaskQueueIntegrityConfirmation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 重新检查队列完整性异常；同一 actionKey 执行期间不会重复触发。
 */
internal class IntegrityRecheckAction(
    private val actionKey: String,
    private val scope: CoroutineScope,
    private val busyActionsState: MutableState<Set<String>>,
    private val blocker: TaskEventQueueIntegrityBlocker?,
    private val ctx: Context,
    private val tasksState: MutableState<List<DeliveryTask>>,
    private val loadErrorState: MutableState<String?>,
    private val reloadKeyState: MutableIntState,
    private val integrityConfirmationState: MutableState<TaskQueueIntegrityConfirmation?>
) : () -> Unit {

    override fun invoke() {
        // A key that is already present means a recheck is still running, so repeat taps are
        // ignored.
        if (actionKey in busyActionsState.value) return
        // A new set is assigned rather than mutated in place, so the state write is observed.
        busyActionsState.value = busyActionsState.value + actionKey
        scope.launch {
            refreshIntegrityBlocker(
                ctx,
                tasksState,
                loadErrorState,
                reloadKeyState,
                integrityConfirmationState,
                blocker
            )
            // The key is cleared in the same coroutine, only after the refresh returns.
            busyActionsState.value = busyActionsState.value - actionKey
        }
    }
}
