/*
 * Discards a failed local task record once the user confirms. It passes the confirmation and a
 * digest of the current task list to PendingTaskEventQueue. A thrown error is reported through
 * showQueueWriteFailure and then counted as false by getOrDefault.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.FailedTaskDiscardConfirmation
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue

internal class DiscardFailedTaskAction(
    private val context: Context,
    private val confirmation: FailedTaskDiscardConfirmation,
    private val tasks: MutableState<List<DeliveryTask>>,
    private val reloadKey: MutableIntState,
    private val discardConfirmation: MutableState<FailedTaskDiscardConfirmation?>
) : () -> Unit {
    override fun invoke() {
        val succeeded = runCatching {
            PendingTaskEventQueue.discardFailedAfterAuthoritativeRefresh(
                context, confirmation, tasks.value.serverDigest()
            )
        }.onFailure { failure ->
            showQueueWriteFailure(context, reloadKey, failure)
        }.getOrDefault(false)
        // The confirmation is cleared in every case: success, a false result, or a thrown error.
        discardConfirmation.value = null
        Toast.makeText(
            context,
            if (succeeded) "本机失败记录已清除，将以服务端状态继续"
            else "服务端快照已过期或记录已变化，请重新刷新核对",
            Toast.LENGTH_LONG
        ).show()
        // reloadKey changes here only on success. showQueueWriteFailure also receives reloadKey on
        // the error path.
        if (succeeded) reloadKey.value += 1
    }
}
