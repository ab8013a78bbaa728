/*
 * Renders one ongoing delivery task row. The task at the given index is checked against the
 * pending events, failed events and integrity blockers to get its sync state. That state, a busy
 * flag and a set of action objects go to OngoingTaskCard, followed by a 12 dp gap. Each action is
 * built on every composition from this row's task and from state holders that the caller owns and
 * all rows share, such as busyActions, reloadKey and loadError. A change made by one row's action
 * is therefore seen by the other rows when they recompose.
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
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.FailedTaskDiscardConfirmation
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import com.syrania.youxiaojiang.driver.data.offline.TaskActionSyncKind
import com.syrania.youxiaojiang.driver.data.offline.TaskActionSyncPolicy
import com.syrania.youxiaojiang.driver.data.offline.TaskEventQueueIntegrityBlocker
import kotlinx.coroutines.CoroutineScope

internal class OngoingTaskItemContent(
    private val items: List<DeliveryTask>,
    private val pendingEvents: List<PendingTaskEvent>,
    private val failedEvents: List<PendingTaskEvent>,
    private val integrityBlockers: List<TaskEventQueueIntegrityBlocker>,
    private val busyActions: MutableState<Set<String>>,
    private val loadError: MutableState<String?>,
    private val ctx: Context,
    private val coroutineScope: CoroutineScope,
    private val reloadKey: MutableIntState,
    private val nav: NavController,
    private val cancelTask: MutableState<DeliveryTask?>,
    private val cancelReason: MutableState<String>,
    private val tasks: MutableState<List<DeliveryTask>>,
    private val discardConfirmation: MutableState<FailedTaskDiscardConfirmation?>
) {
    /**
     * index must lie in 0 until items.size, because it is read straight from items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index]
        // A null target is allowed: the label then falls back to "导航" and MapNavigateAction
        // receives the null target.
        val target = taskNavigationTarget(t)
        // The one evaluated syncState is shared by the card and by the arrive, start and cancel
        // actions, so they all act on the same result.
        val syncState = TaskActionSyncPolicy.evaluate(
            taskId = t.id,
            pending = pendingEvents,
            failed = failedEvents,
            integrityBlockers = integrityBlockers
        )
        // Only a failed sync state refers to an entry of the failed event list.
        val failedTaskEvent = syncState.eventId
            ?.takeIf { syncState.kind == TaskActionSyncKind.FAILED }
            ?.let { failedEventId -> failedEvents.firstOrNull { it.id == failedEventId } }
        // The colon keeps prefixes apart: for task id 4 the prefix is "4:", which matches
        // "4:start" but not "42:start". Any in-flight key that starts with this task id and a
        // colon marks the row busy, including the orphan-event keys for the same id.
        val busy = busyActions.value.any { it.startsWith("${t.id}:") }
        // A load error disables every task row, not just this one, because loadError is shared.
        val disabled = busy || loadError.value != null
        // failedTaskEvent is null unless the sync state is FAILED and its event id is found in
        // failedEvents. The two failed-event actions receive that nullable value as it is.
        OngoingTaskCard(
            task = t,
            syncState = syncState,
            disabled = disabled,
            navigationLabel = target?.label ?: "导航",
            onCall = CallCustomerAction(
                task = t,
                scope = scope,
                ctx = ctx
            ),
            onNavigate = MapNavigateAction(navigationTarget = target, ctx = ctx),
            onArrived = ArrivedAction(
                task = t,
                syncState = syncState,
                scope = coroutineScope,
                busyActions = busyActions,
                context = ctx,
                reloadKey = reloadKey
            ),
            onUploadWeight = PickupEvidenceNavAction(nav = nav, task = t),
            onUploadPod = StartTaskAction(
                task = t,
                syncState = syncState,
                scope = coroutineScope,
                busyActions = busyActions,
                ctx = ctx,
                reloadKey = reloadKey
            ),
            onViewPod = DeliveryEvidenceNavAction(nav = nav, task = t),
            onCancel = CancelTaskAction(
                syncState = syncState,
                taskBusy = busy,
                task = t,
                cancelTask = cancelTask,
                cancelReason = cancelReason
            ),
            onRetryPendingSync = RetryPendingClick(
                task = t,
                scope = coroutineScope,
                busyActions = busyActions,
                context = ctx,
                reloadKey = reloadKey
            ),
            onDiscardFailedEvent = RetryFailedClick(
                failedEvent = failedTaskEvent,
                task = t,
                scope = coroutineScope,
                busyActions = busyActions,
                context = ctx,
                reloadKey = reloadKey
            ),
            onExportFailedEvent = RefreshFailedEventAction(
                failedEvent = failedTaskEvent,
                task = t,
                scope = coroutineScope,
                busyActions = busyActions,
                ctx = ctx,
                tasks = tasks,
                loadError = loadError,
                discardConfirmation = discardConfirmation
            )
        )
        Spacer(Modifier.height(12.dp))
    }
}
