/*
 * Click callback that records a start event for a task. It captures the login session at tap time,
 * builds a PendingTaskEvent with a fresh request id, and passes the event and that same session to
 * persistThenSync. A per-task key in busyActions blocks repeat taps while the work runs, and
 * reloadKey is handed on for persistThenSync to use.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import com.syrania.youxiaojiang.driver.data.offline.TaskActionSyncState
import com.syrania.youxiaojiang.driver.data.store.TokenStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 出发：点击瞬间记录账号会话，并在入队与同步时复用同一会话。 */
internal class StartTaskAction(
    private val task: DeliveryTask,
    private val syncState: TaskActionSyncState,
    private val scope: CoroutineScope,
    private val busyActions: MutableState<Set<String>>,
    private val ctx: Context,
    private val reloadKey: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The session is captured here, not inside the coroutine, so the event belongs to the
        // account that was signed in at the tap even if the session changes before the coroutine
        // runs.
        val session = TokenStore.captureSession()
        // A logged-out session or a non-positive owner uid ends the tap with no feedback.
        if (!session.loggedIn || session.ownerUid <= 0L) return
        val key = "${task.id}:start"
        // Skips the tap when a start for this task is already running or when the task's sync
        // state blocks progress.
        if (key !in busyActions.value && !syncState.blocksProgress) {
            busyActions.value = busyActions.value + key
            scope.launch {
                // Each tap gets a new requestId, and the owner uid comes from the captured session
                // rather than a fresh read of the store.
                val event = PendingTaskEvent(
                    ownerUid = session.ownerUid,
                    taskId = task.id,
                    type = "start",
                    requestId = DriverRequestId.newId()
                )
                try {
                    // The two strings are the message for success and the message for an event
                    // that was saved but still waits to sync, with later actions paused.
                    persistThenSync(
                        ctx,
                        reloadKey,
                        event,
                        session,
                        "已出发，正在前往取货",
                        "开始取货已安全保存，等待同步，后续操作已暂停"
                    )
                } finally {
                    // Releasing the key in finally keeps the start action usable after a failure
                    // or a cancellation.
                    busyActions.value = busyActions.value - key
                }
            }
        }
    }
}
