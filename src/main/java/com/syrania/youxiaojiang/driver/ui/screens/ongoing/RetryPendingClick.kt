/*
 * Click handler that syncs a task's pending events in a coroutine, shows a toast for each known
 * result, then releases its busy key and increments the shared reload counter. It uses the same
 * busy set as the failed-event retry but a different key suffix, so both retries can run at once
 * for one task.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.TaskEventSyncer
import com.syrania.youxiaojiang.driver.data.offline.TaskEventTaskSyncResult
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetryPendingClick(
    private val task: DeliveryTask,
    private val scope: CoroutineScope,
    private val busyActions: MutableState<Set<String>>,
    private val context: Context,
    private val reloadKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        run {
            val busyKey = "${task.id}:retry-pending"
            if (busyKey !in ongoingBusyActions(busyActions)) run {
                busyActions.setOngoingBusyActions(ongoingBusyActions(busyActions) + busyKey)
                scope.launch {
                    // Captures the session once; its owner uid and the session itself both go to
                    // the sync call.
                    val session = TokenStore.captureSession()
                    when (TaskEventSyncer.syncPendingForTaskWithResult(context, task.id, session.ownerUid, session)) {
                        TaskEventTaskSyncResult.SYNCED -> Toast.makeText(context, "同步成功，已按服务端结果更新", Toast.LENGTH_SHORT).show()
                        TaskEventTaskSyncResult.RETRY_PENDING -> Toast.makeText(context, "本次同步未成功，原记录仍在等待重试", Toast.LENGTH_LONG).show()
                        TaskEventTaskSyncResult.FAILED -> Toast.makeText(context, "同步仍失败，原请求已保留在失败记录中", Toast.LENGTH_LONG).show()
                        TaskEventTaskSyncResult.ACCOUNT_CHANGED -> Toast.makeText(context, "账号已变化，未处理原账号记录", Toast.LENGTH_LONG).show()
                        else -> Unit
                    }
                    // Runs after every result that the sync returns, including ones with no toast,
                    // so each return clears the key and increments the counter.
                    busyActions.setOngoingBusyActions(ongoingBusyActions(busyActions) - busyKey)
                    reloadKey.setOngoingReloadKey(ongoingReloadKey(reloadKey) + 1)
                }
            }
        }
    }
}
