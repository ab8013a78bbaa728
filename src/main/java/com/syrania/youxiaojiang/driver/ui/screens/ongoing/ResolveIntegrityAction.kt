/*
 * Releases the local queue integrity lock once the user confirms. It passes the confirmation and a
 * digest of the current task list to PendingTaskEventQueue. A thrown error goes to
 * showQueueWriteFailure, and getOrDefault then turns it into false.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import com.syrania.youxiaojiang.driver.data.offline.TaskQueueIntegrityConfirmation

internal class ResolveIntegrityAction(
    private val context: Context,
    private val confirmation: TaskQueueIntegrityConfirmation,
    private val tasks: MutableState<List<DeliveryTask>>,
    private val reloadKey: MutableIntState,
    private val integrityConfirmation: MutableState<TaskQueueIntegrityConfirmation?>
) : () -> Unit {
    override fun invoke() {
        val result = runCatching {
            PendingTaskEventQueue.resolveIntegrityAfterAuthoritativeRefresh(
                context, confirmation, tasks.value.serverDigest()
            )
        }.onFailure { failure ->
            showQueueWriteFailure(context, reloadKey, failure)
        }.getOrDefault(false)
        // The confirmation is cleared whether the result is true, false, or an error.
        integrityConfirmation.value = null
        Toast.makeText(
            context,
            if (result) "本机完整性锁已解除；原操作可能已成功，请以服务端状态为准"
            else "服务端快照已过期或损坏记录已变化，请重新刷新核对",
            Toast.LENGTH_LONG
        ).show()
        // reloadKey changes here only on success. showQueueWriteFailure also receives reloadKey on
        // the error path.
        if (result) reloadKey.value += 1
    }
}
