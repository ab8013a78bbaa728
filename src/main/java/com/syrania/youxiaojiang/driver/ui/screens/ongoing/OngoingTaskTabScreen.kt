/*
 * Builds the ongoing-task tab: worklist controls, a load error row, cards for queue-integrity
 * locks, cards for failed events the worklist policy sets apart, the visible task cards, empty
 * states and three confirmation dialogs. OngoingTaskTabScreen owns all state. One launched effect
 * reloads the server's ongoing tasks and a snapshot of the local event queue whenever reloadKey or
 * the queue revision changes, and everything shown is derived from those two on each composition.
 * The suspend helpers further down refresh the server list before building one-time discard or
 * unlock confirmations, or write and re-queue events and sync a task. They report outcomes by
 * toast and, on several paths, by a reloadKey bump that reloads the tab.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DeliveryTaskStagePolicy
import com.syrania.youxiaojiang.driver.data.offline.FailedTaskDiscardConfirmation
import com.syrania.youxiaojiang.driver.data.offline.FailedTaskRecoveryPolicy
import com.syrania.youxiaojiang.driver.data.offline.FailedTaskRetryResult
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import com.syrania.youxiaojiang.driver.data.offline.TaskActionSyncKind
import com.syrania.youxiaojiang.driver.data.offline.TaskActionSyncState
import com.syrania.youxiaojiang.driver.data.offline.TaskEventOutboxDispatch
import com.syrania.youxiaojiang.driver.data.offline.TaskEventQueueIntegrityBlocker
import com.syrania.youxiaojiang.driver.data.offline.TaskEventQueueSnapshot
import com.syrania.youxiaojiang.driver.data.offline.TaskEventSyncer
import com.syrania.youxiaojiang.driver.data.offline.TaskEventTaskSyncResult
import com.syrania.youxiaojiang.driver.data.offline.TaskQueueIntegrityConfirmation
import com.syrania.youxiaojiang.driver.data.offline.TaskQueueIntegrityRecoveryPolicy
import com.syrania.youxiaojiang.driver.data.offline.authoritativeTaskStateDigest
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.ui.Routes
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlin.coroutines.cancellation.CancellationException

/**
 * 进行中 Tab：当前任务 worklist（筛选、搜索、同步入口）、任务卡片动作、
 * 孤立失败记录与离线队列完整性锁，以及取消/放弃/解锁三个确认框。
 */
@Composable
fun OngoingTaskTabScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tasks = remember { mutableStateOf<List<DeliveryTask>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Set by a failed server read and cleared by a successful one, in the load effect or in
    // refreshOngoing; while it is set, the error row shows and the empty notice is held back.
    val loadError = remember { mutableStateOf<String?>(null) }
    val reloadKey = remember { mutableIntStateOf(0) }
    // Shared by the blocker, orphan and task item builders and by the release action, so they all
    // see the same busy entries.
    val busyActions = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Non-null while the release dialog is open; it names the task the confirm action receives.
    val cancelTask = remember { mutableStateOf<DeliveryTask?>(null) }
    val cancelReason = remember { mutableStateOf("") }
    // Non-null only after a fresh server read has built it in refreshFailedEvent; its presence
    // opens the discard dialog.
    val discardConfirmation = remember { mutableStateOf<FailedTaskDiscardConfirmation?>(null) }
    // Built the same way by refreshIntegrityBlocker; its presence opens the unlock dialog.
    val integrityConfirmation = remember { mutableStateOf<TaskQueueIntegrityConfirmation?>(null) }
    val worklistFilter = remember(calculation = WorklistFilterInitializer)
    val worklistQuery = remember(calculation = WorklistQueryInitializer)
    // Starts with empty lists, so before the first read no event or lock cards show.
    val queue = remember { mutableStateOf(TaskEventQueueSnapshot(emptyList(), emptyList(), emptyList())) }
    // Collecting the queue's revision as state makes each new value restart the load effect below,
    // so local queue changes reload the tab without a manual refresh.
    val queueRevision = PendingTaskEventQueue.revision.collectAsState()

    // Reloads on entry, on every reloadKey bump and whenever the local event queue changes.
    LaunchedEffect(reloadKey.intValue, queueRevision.value) {
        loading.value = true
        try {
            tasks.value = NetworkModule.driverP1Api.ongoing()
            loadError.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            loadError.value = e.message ?: "进行中任务读取失败"
        }
        // Read even when the server call failed, so pending, failed and blocked events still show
        // offline.
        queue.value = PendingTaskEventQueue.snapshotForUi(ctx)
        loading.value = false
    }

    val snapshot = queue.value
    val blockers = snapshot.integrityBlockers
    // Task ids with any failed or pending local event, passed both to the selection and to the
    // controls.
    val attention = (snapshot.failed + snapshot.pending).map { it.taskId }.toSet()
    // Recomputed on every composition from the tasks, filter, query and attention set, so typing
    // in the query updates the list without a reload.
    val visible = TaskWorklistPolicy.select(tasks.value, worklistFilter.value, worklistQuery.value, attention)
    val recoveryIds = TaskWorklistPolicy.recoveryTaskIds(tasks.value, snapshot.failed.map { it.taskId })
    // Only failed events whose task id is in recoveryIds get a card of their own, shown above the
    // task cards.
    val orphans = snapshot.failed.filter { it.taskId in recoveryIds }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(YxjColor.bgPage),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item {
            TaskWorklistControls(
                tasks = tasks.value,
                attentionTaskIds = attention,
                filter = worklistFilter.value,
                query = worklistQuery.value,
                onFilter = { worklistFilter.value = it },
                onQuery = { worklistQuery.value = it },
                onSync = { nav.navigate(Routes.SYNC_CENTER) },
            )
        }
        // The retry bumps reloadKey, which reruns the load effect.
        loadError.value?.let { err ->
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("刷新失败：$err", color = YxjColor.hot, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { reloadKey.intValue++ }) { Text("重试") }
                }
            }
        }
        // Keys carry an integrity: prefix so they stay apart from the task-id keys used further
        // down in the same list.
        items(blockers.size, key = IntegrityBlockerItemKey({ "integrity:${it.id}" }, blockers)) { i ->
            IntegrityBlockerItemContent(blockers, busyActions, scope, ctx, tasks, loadError, reloadKey, integrityConfirmation)(this, i)
        }
        items(
            orphans.size,
            key = OrphanEventItemKey(FailedEventLabel, orphans),
            contentType = OrphanEventItemContentType(NullContentType, orphans),
        ) { i ->
            OrphanEventItemContent(orphans, blockers, busyActions, scope, ctx, reloadKey, tasks, loadError, discardConfirmation)(this, i)
        }
        // Keyed by task id so each card keeps its identity when filtering or a reload reorders the
        // list.
        items(visible.size, key = { visible[it].id }) { i ->
            OngoingTaskItemContent(
                visible, snapshot.pending, snapshot.failed, blockers, busyActions, loadError, ctx, scope,
                reloadKey, nav, cancelTask, cancelReason, tasks, discardConfirmation,
            )(this, i)
        }
        // Tasks exist but none pass the filter or query, so this row, given both states, is shown
        // instead of the empty notice.
        if (visible.isEmpty() && tasks.value.isNotEmpty()) {
            item { EmptyTaskItem(worklistFilter, worklistQuery) }
        } else if (tasks.value.isEmpty() && orphans.isEmpty() && !loading.value && loadError.value == null) {
            item { YxjEmpty("暂无进行中的任务", "去任务广场抢单后会显示在这里", "🚚") }
        }
    }

    // Open while cancelTask is set; dismiss and cancel both use ClearCancelTaskAction, and the
    // confirm action receives the task, the typed reason and the busy set.
    cancelTask.value?.let { task ->
        AlertDialog(
            onDismissRequest = ClearCancelTaskAction(cancelTask),
            confirmButton = {
                TextButton(
                    onClick = CancelTaskConfirmAction(ctx, task, scope, cancelReason, cancelTask, busyActions, reloadKey),
                    content = ComposableSingletonsOngoingTaskTabScreenKt.releaseConfirmText,
                )
            },
            dismissButton = {
                TextButton(onClick = ClearCancelTaskAction(cancelTask), content = ComposableSingletonsOngoingTaskTabScreenKt.releaseDismissText)
            },
            title = ComposableSingletonsOngoingTaskTabScreenKt.releaseTitle,
            text = {
                OutlinedTextField(
                    value = cancelReason.value,
                    onValueChange = CancelReasonChangeAction(cancelReason),
                    label = ComposableSingletonsOngoingTaskTabScreenKt.releaseReasonLabel,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    // The text shows the server status recorded in the confirmation, or says the task is no longer
    // ongoing when that status is null.
    discardConfirmation.value?.let { confirmation ->
        AlertDialog(
            onDismissRequest = DismissDiscardConfirmAction(discardConfirmation),
            confirmButton = {
                TextButton(
                    onClick = DiscardFailedTaskAction(ctx, confirmation, tasks, reloadKey, discardConfirmation),
                    content = ComposableSingletonsOngoingTaskTabScreenKt.discardConfirmText,
                )
            },
            dismissButton = {
                TextButton(onClick = DismissDiscardConfirmAction(discardConfirmation), content = ComposableSingletonsOngoingTaskTabScreenKt.discardDismissText)
            },
            title = ComposableSingletonsOngoingTaskTabScreenKt.discardTitle,
            text = {
                Text("服务端当前状态：${confirmation.authoritativeStatus ?: "任务已不在进行中"}。放弃后本机不再重试这条失败操作。")
            },
        )
    }

    // Open while a confirmation built after a fresh server read is set; confirming hands it to
    // ResolveIntegrityAction.
    integrityConfirmation.value?.let { confirmation ->
        AlertDialog(
            onDismissRequest = DismissIntegrityConfirmAction(integrityConfirmation),
            confirmButton = {
                TextButton(
                    onClick = ResolveIntegrityAction(ctx, confirmation, tasks, reloadKey, integrityConfirmation),
                    content = ComposableSingletonsOngoingTaskTabScreenKt.unlockConfirmText,
                )
            },
            dismissButton = {
                TextButton(onClick = DismissIntegrityConfirmAction(integrityConfirmation), content = ComposableSingletonsOngoingTaskTabScreenKt.unlockDismissText)
            },
            title = ComposableSingletonsOngoingTaskTabScreenKt.unlockTitle,
            text = ComposableSingletonsOngoingTaskTabScreenKt.unlockText,
        )
    }
}

// Fixed dialog texts, held once in ComposableSingletonsOngoingTaskTabScreenKt.
internal val ongoingTaskTabReleaseConfirmText: @Composable (RowScope.() -> Unit) = { Text("确认释放", color = YxjColor.hot) }
internal val ongoingTaskTabReleaseDismissText: @Composable (RowScope.() -> Unit) = { Text("再想想") }
internal val ongoingTaskTabReleaseTitle: @Composable (() -> Unit) = { Text("释放任务") }
internal val ongoingTaskTabReleaseReasonLabel: @Composable (() -> Unit) = { Text("释放原因（可不填）") }
internal val ongoingTaskTabDiscardConfirmText: @Composable (RowScope.() -> Unit) = { Text("确认放弃", color = YxjColor.hot) }
internal val ongoingTaskTabDiscardDismissText: @Composable (RowScope.() -> Unit) = { Text("取消") }
internal val ongoingTaskTabDiscardTitle: @Composable (() -> Unit) = { Text("放弃本机失败记录?") }
internal val ongoingTaskTabUnlockConfirmText: @Composable (RowScope.() -> Unit) = { Text("解除锁定", color = YxjColor.hot) }
internal val ongoingTaskTabUnlockDismissText: @Composable (RowScope.() -> Unit) = { Text("取消") }
internal val ongoingTaskTabUnlockTitle: @Composable (() -> Unit) = { Text("解除本机完整性锁?") }
internal val ongoingTaskTabUnlockText: @Composable (() -> Unit) = {
    Text("已按服务端最新状态核对。解除后本机损坏的离线记录将被清除，原操作是否成功以服务端为准。")
}

/** 任务卡片：状态、地址、同步状态说明，以及按阶段和同步状态给出的动作按钮。 */
@Composable
internal fun OngoingTaskCard(
    task: DeliveryTask,
    syncState: TaskActionSyncState,
    disabled: Boolean,
    navigationLabel: String,
    onCall: () -> Unit,
    onNavigate: () -> Unit,
    onArrived: () -> Unit,
    onUploadWeight: () -> Unit,
    onUploadPod: () -> Unit,
    onViewPod: () -> Unit,
    onCancel: () -> Unit,
    onRetryPendingSync: () -> Unit,
    onDiscardFailedEvent: () -> Unit,
    onExportFailedEvent: () -> Unit,
) {
    // Stage actions wait until every local event of the task is confirmed.
    val stageEnabled = !disabled && !syncState.blocksProgress
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(YxjColor.bgWhite)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to # and the task id when the order number is missing.
            Text(task.orderNo ?: "#${task.id}", fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(DeliveryTaskStagePolicy.statusText(task), color = YxjColor.primary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text("取货: ${task.pickupAddress ?: "—"}", fontSize = 12.sp, color = YxjColor.textSecondary)
        Text("送达: ${task.deliveryAddress ?: "—"}", fontSize = 12.sp, color = YxjColor.textSecondary)
        Text("收件人: ${task.customerName ?: "—"} ${task.customerPhone ?: ""}", fontSize = 12.sp, color = YxjColor.textSecondary)
        // Only an explicit true shows cash on delivery; a missing amount prints 0.00.
        if (task.codFlag == true) {
            Text("货到付款 ¥${task.codAmount ?: "0.00"}", fontSize = 12.sp, color = YxjColor.hot)
        }
        syncState.note?.let {
            Spacer(Modifier.height(4.dp))
            // A PENDING note uses the warning color; a note of any other kind uses hot.
            Text(it, fontSize = 12.sp, color = if (syncState.kind == TaskActionSyncKind.PENDING) YxjColor.warning else YxjColor.hot)
        }
        FlowRow(modifier = Modifier.padding(top = 8.dp)) {
            // Disabled when the phone is missing or blank.
            CardButton("联系客户", !task.customerPhone.isNullOrBlank(), onCall)
            // Navigation stays enabled even while the card is busy or its progress is blocked.
            CardButton(navigationLabel, true, onNavigate)
            // At most one stage button shows; the first matching branch wins, so the policy checks
            // are tried before the raw status strings.
            when {
                DeliveryTaskStagePolicy.canStart(task) -> CardButton("出发", stageEnabled, onUploadPod)
                DeliveryTaskStagePolicy.canUploadPickup(task) -> CardButton("上传取货凭证", stageEnabled, onUploadWeight)
                task.status == "picked" -> CardButton("确认到达", stageEnabled, onArrived)
                task.status == "arrived" -> CardButton("上传送达凭证", stageEnabled, onViewPod)
            }
            // The server only releases accepted tasks.
            if (task.status == "accepted") CardButton("释放任务", stageEnabled, onCancel)
            // Sync buttons check only disabled, not blocksProgress, so they stay usable while the
            // stage actions are held back.
            when (syncState.kind) {
                TaskActionSyncKind.PENDING -> CardButton("重试同步", !disabled, onRetryPendingSync)
                TaskActionSyncKind.FAILED -> {
                    CardButton("重试失败操作", !disabled, onDiscardFailedEvent)
                    CardButton("核对后放弃", !disabled, onExportFailedEvent)
                }
                else -> Unit
            }
        }
    }
}

@Composable
private fun CardButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
        modifier = Modifier.padding(end = 6.dp),
    ) { Text(text, fontSize = 12.sp) }
}

/** 离线队列完整性锁：先拉服务端最新状态，再确认解除。 */
@Composable
internal fun QueueIntegrityBlockerCard(
    blocker: TaskEventQueueIntegrityBlocker,
    busy: Boolean,
    onDiscardAndRefresh: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(YxjColor.hot.copy(alpha = 0.08f))
            .padding(14.dp),
    ) {
        Text("本机离线记录损坏，履约操作已锁定", color = YxjColor.hot, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(blocker.reason, fontSize = 12.sp, color = YxjColor.textSecondary)
        // Only blockers tied to a task show the related task line.
        blocker.taskId?.let { Text("相关任务 #$it", fontSize = 12.sp, color = YxjColor.textSecondary) }
        // busy both relabels and disables the button, so a check cannot be started twice from this
        // card.
        CardButton(if (busy) "核对中…" else "核对服务端并解除", !busy, onDiscardAndRefresh)
    }
}

/** 失败记录所属任务已不在进行中列表：可重试，或核对服务端后放弃。 */
@Composable
internal fun OrphanFailedTaskEventCard(
    event: PendingTaskEvent,
    busy: Boolean,
    integrityBlocking: Boolean,
    onDiscard: () -> Unit,
    onExportAndDiscard: () -> Unit,
) {
    // An integrity lock disables these buttons just as an action in flight does.
    val enabled = !busy && !integrityBlocking
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(YxjColor.warning.copy(alpha = 0.10f))
            .padding(14.dp),
    ) {
        Text("任务 #${event.taskId} 的操作同步失败", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // A blank or missing error falls back to a generic server rejection text.
        Text(event.lastError?.takeIf { it.isNotBlank() } ?: "服务端拒绝了本次操作", fontSize = 12.sp, color = YxjColor.textSecondary)
        Row {
            CardButton("重试", enabled, onDiscard)
            CardButton("核对后放弃", enabled, onExportAndDiscard)
        }
    }
}

/**
 * Maps a per-task sync result to toast text: the caller supplies the success and still-queued
 * texts, while the failed and account-changed texts are fixed. As a when expression over the enum
 * it must name every result, so a new value has to be handled here.
 */
private fun syncResultText(result: TaskEventTaskSyncResult, syncedText: String, queuedText: String): String = when (result) {
    TaskEventTaskSyncResult.SYNCED -> syncedText
    TaskEventTaskSyncResult.RETRY_PENDING -> queuedText
    TaskEventTaskSyncResult.FAILED -> "服务端未确认本次操作，原请求已保留在失败记录中"
    TaskEventTaskSyncResult.ACCOUNT_CHANGED -> "账号已变化，未处理原账号记录"
}

/** 先写入本机离线队列再立即同步该任务；按同步结果提示并刷新。写入失败时原记录保留并提示。 */
internal suspend fun persistThenSync(
    ctx: Context,
    reloadKey: MutableIntState,
    event: PendingTaskEvent,
    session: DriverAccountSession,
    syncedText: String,
    queuedText: String,
) {
    // The dispatcher gets two steps: first enqueue the event under the captured session, then sync
    // only this task for the session's owner.
    val result = try {
        TaskEventOutboxDispatch.persistThenSync(event, { PendingTaskEventQueue.enqueue(ctx, it, session) }) {
            TaskEventSyncer.syncPendingForTaskWithResult(ctx, it.taskId, session.ownerUid, session)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        showQueueWriteFailure(ctx, reloadKey, e)
        return
    }
    Toast.makeText(ctx, syncResultText(result, syncedText, queuedText), Toast.LENGTH_LONG).show()
    // The bump reruns the load effect so the card shows the new queue state.
    reloadKey.intValue++
}

/** 本机队列读写失败：提示原因并刷新，让损坏锁或失败记录显示出来。 */
internal fun showQueueWriteFailure(ctx: Context, reloadKey: MutableIntState, failure: Throwable) {
    Toast.makeText(ctx, failure.message ?: "本机离线记录写入失败，原记录已保留", Toast.LENGTH_LONG).show()
    reloadKey.intValue++
}

/** 服务端进行中任务（id 与状态）的摘要，用于确认放弃/解锁时服务端状态未变。 */
internal fun List<DeliveryTask>.serverDigest(): String = authoritativeTaskStateDigest(map { it.id to it.status })

/** Re-reads the server's ongoing tasks; null (with the error shown) when that fails. */
private suspend fun refreshOngoing(
    ctx: Context,
    tasks: MutableState<List<DeliveryTask>>,
    loadError: MutableState<String?>,
): List<DeliveryTask>? {
    val fresh = try {
        NetworkModule.driverP1Api.ongoing()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // On failure the tasks state stays as it was, and null tells the caller to stop, so no
        // confirmation is built from an old list.
        loadError.value = e.message ?: "进行中任务读取失败"
        Toast.makeText(ctx, "服务端状态刷新失败，本机记录未改动", Toast.LENGTH_LONG).show()
        return null
    }
    tasks.value = fresh
    loadError.value = null
    return fresh
}

/** 放弃失败记录前先拉服务端最新状态，再生成一次性的放弃确认。 */
internal suspend fun refreshFailedEvent(
    ctx: Context,
    tasks: MutableState<List<DeliveryTask>>,
    loadError: MutableState<String?>,
    discardConfirmation: MutableState<FailedTaskDiscardConfirmation?>,
    event: PendingTaskEvent,
) {
    // Captured before the network read, so the confirmation is built with the account that was
    // current when the action started.
    val session = TokenStore.captureSession()
    val fresh = refreshOngoing(ctx, tasks, loadError) ?: return
    // A null status means the task is absent from the fresh list, which the dialog then reports as
    // no longer ongoing.
    val status = fresh.firstOrNull { it.id == event.taskId }?.status
    // A policy exception leaves the confirmation null, so no dialog opens, and its message is
    // shown instead.
    discardConfirmation.value = runCatching {
        FailedTaskRecoveryPolicy.afterAuthoritativeRefresh(event, status, fresh.serverDigest(), session)
    }.onFailure {
        Toast.makeText(ctx, it.message ?: "无法确认失败记录", Toast.LENGTH_LONG).show()
    }.getOrNull()
}

/** 解除完整性锁前先拉服务端最新状态，再生成一次性的解锁确认。 */
internal suspend fun refreshIntegrityBlocker(
    ctx: Context,
    tasks: MutableState<List<DeliveryTask>>,
    loadError: MutableState<String?>,
    reloadKey: MutableIntState,
    integrityConfirmation: MutableState<TaskQueueIntegrityConfirmation?>,
    blocker: TaskEventQueueIntegrityBlocker?,
) {
    // With no blocker there is nothing to confirm; the bump just reloads the queue and the tasks.
    if (blocker == null) {
        reloadKey.intValue++
        return
    }
    val session = TokenStore.captureSession()
    val fresh = refreshOngoing(ctx, tasks, loadError) ?: return
    // The digest of the fresh id and status pairs goes into the confirmation together with the
    // owner and the session.
    integrityConfirmation.value = runCatching {
        TaskQueueIntegrityRecoveryPolicy.afterAuthoritativeRefresh(blocker, session.ownerUid, fresh.serverDigest(), session)
    }.onFailure {
        Toast.makeText(ctx, it.message ?: "无法确认损坏记录", Toast.LENGTH_LONG).show()
        // A rejected confirmation also reloads, so the lock card reflects the current queue.
        reloadKey.intValue++
    }.getOrNull()
}

/** 把失败记录放回待同步队列并立即同步该任务。 */
internal suspend fun retryFailedEvent(ctx: Context, reloadKey: MutableIntState, event: PendingTaskEvent) {
    // Captured once and used for both the requeue and the sync, so both act for the same account.
    val session = TokenStore.captureSession()
    val result = try {
        // The event's id and recorded owner go in with the current session; the result says
        // whether the event was requeued, was already pending, is gone or is owned by another
        // account.
        PendingTaskEventQueue.retryFailed(ctx, event.id, event.ownerUid, session)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        showQueueWriteFailure(ctx, reloadKey, e)
        return
    }
    val text = when (result) {
        // Requeued and already-pending events are both synced at once, so retrying an event that
        // is already pending still triggers a sync.
        FailedTaskRetryResult.REQUEUED, FailedTaskRetryResult.ALREADY_PENDING -> syncResultText(
            TaskEventSyncer.syncPendingForTaskWithResult(ctx, event.taskId, session.ownerUid, session),
            "同步成功，已按服务端结果更新",
            "已重新排队，等待同步",
        )
        FailedTaskRetryResult.NOT_FOUND -> "失败记录已不存在，已刷新"
        FailedTaskRetryResult.OWNER_MISMATCH -> "账号已变化，未处理原账号记录"
    }
    Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
    // Every result, including a missing record, ends with a reload so the cards match the queue.
    reloadKey.intValue++
}

/**
 * Without its own JVM name this extension would have the same JVM signature as the top-level
 * retryFailedEvent, since the receiver becomes the first Context parameter.
 */
@JvmName("retryFailedEventFromContext")
internal suspend fun Context.retryFailedEvent(reloadKey: MutableIntState, event: PendingTaskEvent) =
    retryFailedEvent(this, reloadKey, event)

/**
 * These accessors read or replace the whole value of the given state, so readers in composition
 * see the change.
 */
internal fun ongoingBusyActions(state: MutableState<Set<String>>): Set<String> = state.value

internal fun MutableState<Set<String>>.setOngoingBusyActions(value: Set<String>) {
    this.value = value
}

internal fun ongoingReloadKey(state: MutableIntState): Int = state.intValue

internal fun MutableIntState.setOngoingReloadKey(value: Int) {
    intValue = value
}
