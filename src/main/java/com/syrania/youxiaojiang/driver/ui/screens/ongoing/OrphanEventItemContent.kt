/*
 * Renders the failed event at the given index as an OrphanFailedTaskEventCard, followed by a 12 dp
 * gap. It offers a discard action and an export-and-discard action, and the two share one busy-key
 * prefix. The state holders come from the caller and are shared with the other rows of the list.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.FailedTaskDiscardConfirmation
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import com.syrania.youxiaojiang.driver.data.offline.TaskEventQueueIntegrityBlocker
import kotlinx.coroutines.CoroutineScope

internal class OrphanEventItemContent(
    private val items: List<PendingTaskEvent>,
    private val integrityBlockers: List<TaskEventQueueIntegrityBlocker>,
    private val busyActions: MutableState<Set<String>>,
    private val coroutineScope: CoroutineScope,
    private val ctx: Context,
    private val reloadKey: MutableIntState,
    private val tasks: MutableState<List<DeliveryTask>>,
    private val loadError: MutableState<String?>,
    private val discardConfirmation: MutableState<FailedTaskDiscardConfirmation?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        // For task id "T7" the prefix is "T7:orphan-failed". The row counts as busy while any key
        // in busyActions equals or extends it, and both actions receive it as actionKeyPrefix.
        // Because it begins with the task id and a colon, it also makes a task row with the same
        // id busy.
        val busyKey = "${event.taskId}:orphan-failed"
        val busy = busyActions.value.any { it.startsWith(busyKey) }
        // integrityBlocking is true whenever any integrity blocker exists, whichever task or event
        // it concerns.
        OrphanFailedTaskEventCard(
            event = event,
            busy = busy,
            integrityBlocking = integrityBlockers.isNotEmpty(),
            onDiscard = RetryFailedEvent(
                actionKeyPrefix = busyKey,
                scope = coroutineScope,
                busyActionsState = busyActions,
                event = event,
                ctx = ctx,
                reloadKeyState = reloadKey
            ),
            onExportAndDiscard = RefreshFailedEvent(
                actionKeyPrefix = busyKey,
                scope = coroutineScope,
                busyActionsState = busyActions,
                event = event,
                ctx = ctx,
                tasksState = tasks,
                loadErrorState = loadError,
                discardConfirmationState = discardConfirmation
            )
        )
        Spacer(Modifier.height(12.dp))
    }
}
