/*
 * Confirms a task cancellation. It first checks a captured login session. It then closes the
 * cancel dialog and launches a coroutine that builds a cancel event and hands it to
 * persistThenSync. A per-task key in busyActions keeps a second cancel for the same task from
 * starting while one is still running.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import com.syrania.youxiaojiang.driver.data.store.TokenStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelTaskConfirmAction(
    private val context: Context,
    private val task: DeliveryTask,
    private val scope: CoroutineScope,
    private val cancelReason: MutableState<String>,
    private val cancelTask: MutableState<DeliveryTask?>,
    private val busyActions: MutableState<Set<String>>,
    private val reloadKey: MutableIntState
) : () -> Unit {
    override fun invoke() {
        val session = TokenStore.captureSession()
        // An invalid session ends the action with a toast before anything else runs, so the dialog
        // stays open. A session is invalid when it is not logged in or its owner uid is zero or
        // below.
        if (!session.loggedIn || session.ownerUid <= 0L) {
            Toast.makeText(context, "账号会话无效，未保存取消请求", Toast.LENGTH_LONG).show(); return
        }
        // An empty or blank reason falls back to a fixed default, so the event never carries a
        // blank reason.
        val reason = cancelReason.value.ifBlank { "配送员主动释放任务" }
        val t = task.id
        // The dialog target is cleared before the save starts, so the dialog closes at once and
        // does not wait for the save.
        cancelTask.value = null
        scope.launch {
            // Each run makes a new request id and uses the session captured above, not one read
            // again inside the coroutine.
            val event = com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent(
                ownerUid = session.ownerUid, taskId = t, type = "cancel",
                requestId = DriverRequestId.newId(), reason = reason
            )
            // Skip if a cancel for this task is already in flight.
            val key = "$t:cancel"
            if (key in busyActions.value) return@launch
            busyActions.value = busyActions.value + key
            try {
                // The finally block removes the key whether persistThenSync returns or throws, so
                // a failed save does not block a later cancel of the same task.
                persistThenSync(
                    context, reloadKey, event, session,
                    "任务已释放并退回广场",
                    "释放请求已安全保存，等待同步，任务操作已锁定"
                )
            } finally { busyActions.value = busyActions.value - key }
        }
    }
}
