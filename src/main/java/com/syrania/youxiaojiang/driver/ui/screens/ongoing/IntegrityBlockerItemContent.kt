/*
 * Renders one row of a lazy list of queue integrity blockers. The blocker at the given index
 * becomes a QueueIntegrityBlockerCard, followed by a 12 dp gap. The card's busy flag and its
 * discard-and-refresh action share a single key, "integrity:" plus the blocker id. All the Compose
 * state that the action needs (busy keys, tasks, load error, reload counter and pending
 * confirmation) comes from the caller and is passed on unchanged.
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
import com.syrania.youxiaojiang.driver.data.offline.TaskEventQueueIntegrityBlocker
import com.syrania.youxiaojiang.driver.data.offline.TaskQueueIntegrityConfirmation
import kotlinx.coroutines.CoroutineScope

internal class IntegrityBlockerItemContent(
    private val items: List<TaskEventQueueIntegrityBlocker>,
    private val busyActions: MutableState<Set<String>>,
    private val coroutineScope: CoroutineScope,
    private val ctx: Context,
    private val tasks: MutableState<List<DeliveryTask>>,
    private val loadError: MutableState<String?>,
    private val reloadKey: MutableIntState,
    private val integrityConfirmation: MutableState<TaskQueueIntegrityConfirmation?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val blocker = items[index]
        // This string is both looked up in busyActions and handed to the action as actionKey, so
        // the two uses must stay identical; a blocker with id 5 gives "integrity:5".
        val busyKey = "integrity:${blocker.id}"
        QueueIntegrityBlockerCard(
            blocker = blocker,
            busy = busyActions.value.contains(busyKey),
            onDiscardAndRefresh = IntegrityRecheckAction(
                actionKey = busyKey,
                scope = coroutineScope,
                busyActionsState = busyActions,
                blocker = blocker,
                ctx = ctx,
                tasksState = tasks,
                loadErrorState = loadError,
                reloadKeyState = reloadKey,
                integrityConfirmationState = integrityConfirmation
            )
        )
        Spacer(Modifier.height(12.dp))
    }
}
