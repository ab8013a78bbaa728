/*
 * Builds the sync-center screen, which shows how many offline records are still held on the device
 * and lists the queued and failed evidence photos. readSnapshot reads the task-event, evidence and
 * location queues under one shared lock into a SyncSnapshot. Read failures and integrity problems
 * become issue messages and null counts. SyncCenterScreen reloads that snapshot on the IO
 * dispatcher when the lifecycle resumes, when the reload tick is bumped, when the task queue's
 * revision changes, or when the session identity changes. The smaller composables draw the header,
 * the notice and one row per photo record, with links to related screens.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueuePersistence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reads all local queues under the shared persistence lock; unreadable queues are reported as issues instead of failing.
internal fun readSnapshot(content: Context, identity: DriverAccountSession): SyncSnapshot =
    synchronized(OfflineQueuePersistence.lock) {
        // Fails with IllegalStateException before any queue is read if the session is logged out
        // or no longer matches the token store.
        check(identity.loggedIn && TokenStore.matches(identity)) {
            "登录会话已变化，请重新进入同步中心"
        }
        // Collects user-facing problem messages; its size later becomes the blockers count.
        val issues = mutableListOf<String>()
        // This read is not wrapped in runCatching, so an exception here propagates out of
        // readSnapshot instead of becoming an issue.
        val pendingSnapshot = PendingTaskEventQueue.snapshotForUi(content, identity.ownerUid)
        // Integrity blockers do not throw; they add one issue, and the task and failed counts
        // below become null.
        if (pendingSnapshot.integrityBlockers.isNotEmpty()) {
            issues += "任务记录存在完整性问题，请到进行中页面核对；原记录未删除"
        }
        // Pending and failed evidence are read as one pair, so if either call throws, both photo
        // lists are treated as unreadable.
        val evidenceSnapshot = runCatching {
            PendingEvidenceQueue.load(content, identity.ownerUid) to
                PendingEvidenceQueue.failed(content, identity.ownerUid)
        }
        if (evidenceSnapshot.isFailure) {
            issues += "凭证记录无法安全读取，原照片和记录已保留"
        }
        // Null when evidence could not be read; photos and failed counts then stay null.
        val queuedEvidence = evidenceSnapshot.getOrNull()
        // A failed location count adds an issue and leaves locations null rather than zero.
        val queuedLocations = runCatching {
            PendingLocationQueue.count(content, identity.ownerUid)
        }
        if (queuedLocations.isFailure) {
            issues += "位置记录无法完整读取，已暂停补传；请联系维护处理原记录"
        }
        // A null count means unknown, not zero, so the screen is not shown a misleading empty
        // queue.
        SyncSnapshot(
            counts = SyncCenterCounts(
                tasks = pendingSnapshot.pending.size.takeIf {
                    pendingSnapshot.integrityBlockers.isEmpty()
                },
                photos = queuedEvidence?.first?.size,
                locations = queuedLocations.getOrNull(),
                failed = queuedEvidence?.let {
                    // Failed combines failed task events and failed evidence, for example 2 + 3 =
                    // 5, but only when the task queue has no blockers and evidence was readable.
                    if (pendingSnapshot.integrityBlockers.isEmpty()) {
                        pendingSnapshot.failed.size + it.second.size
                    } else {
                        null
                    }
                },
                blockers = issues.size,
            ),
            pendingPhotos = queuedEvidence?.first.orEmpty(),
            failedPhotos = queuedEvidence?.second.orEmpty(),
            problems = issues,
        )
    }

/**
 * Screen entry point. State keyed on ownerUid and generation is recreated when the session
 * changes, so an old account's snapshot, message or error is never shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncCenterScreen(nav: NavController) {
    val content = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Captured again on every recomposition; its ownerUid and generation key both the remembered
    // state and the load effect.
    val identity = TokenStore.captureSession()
    val scope = rememberCoroutineScope()
    // Bumped on ON_RESUME and by the reload action; each change restarts the load effect.
    val refreshTick = remember { mutableIntStateOf(0) }
    val snapshot = remember(identity.ownerUid, identity.generation) { mutableStateOf<SyncSnapshot?>(null) }
    // True while a load is running; it is passed to the reload button and the list content.
    val reading = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember(identity.ownerUid, identity.generation) { mutableStateOf<String?>(null) }
    val queueReadError = remember(identity.ownerUid, identity.generation) { mutableStateOf<String?>(null) }
    // Collected as state so that any change to the pending task queue triggers a fresh read.
    val pendingRevision by PendingTaskEventQueue.revision.collectAsState()

    // Keyed on the lifecycle, so the observer is registered again if the lifecycle owner changes.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner.lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshTick.intValue++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's dispose result for this observer.
        LifecycleObserverDisposable(lifecycleOwner.lifecycle, observer)
    }

    // A change to any key cancels a running load and starts a new one.
    LaunchedEffect(refreshTick.intValue, pendingRevision, identity.ownerUid, identity.generation) {
        reading.value = true
        // Clears the previous error so it is not shown during the new read.
        queueReadError.value = null
        try {
            val nextSnapshot = withContext(Dispatchers.IO, SyncSnapshotLoader(content, identity))
            // If the session changed during the IO read, the result is dropped and the earlier
            // snapshot stays.
            if (TokenStore.matches(identity)) snapshot.value = nextSnapshot
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the effect is not reported as a read error.
            throw cancelled
        } catch (_: Exception) {
            // On any other failure the snapshot is cleared and an error is shown; no queue data is
            // touched.
            snapshot.value = null
            queueReadError.value = "当前记录无法安全读取，请重新登录或稍后刷新；未清空任何记录"
        } finally {
            // Runs on success, failure and cancellation alike.
            reading.value = false
        }
    }

    // The list body receives every state holder, the coroutine scope, the context, the identity
    // and the reload tick.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("同步中心", color = YxjColor.textMain, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { NavigationIconSlot(nav) },
                actions = { ReloadButtonSlot(refreshTick, reading) },
            )
        },
        containerColor = YxjColor.bgPage,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = SyncCenterLazyContent(reading, message, queueReadError, snapshot, busy, scope, content, identity, refreshTick, nav),
        )
    }
}

// Top of the list: the device's tracking status.
@Composable
internal fun SyncCenterHeader() {
    // The first list item is the device's tracking status card.
    TrackingStatusCard()
}

/**
 * Fixed explanatory card: a local save is kept until the server confirms it.
 */
@Composable
internal fun SyncCenterNotice() {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = YxjColor.bgWhite)) {
        Text(
            "保存成功仅表示留在本机；服务端确认后才从本机记录中移除。未确认记录不会被压缩、删除或覆盖。",
            modifier = Modifier.padding(14.dp),
            color = YxjColor.textSub,
            fontSize = 13.sp,
        )
    }
}

@Composable
internal fun PhotoQueueHeader() {
    Text("照片补传记录", color = YxjColor.textMain, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun PhotoQueueEmptyHint() {
    Text("无待上传或补传失败的照片", color = YxjColor.textSub, fontSize = 13.sp)
}

// Label of the counts card's link to the ongoing tab.
internal val ongoingLinkLabel: @Composable RowScope.() -> Unit = { Text("去进行中核对") }

/**
 * One photo record. The failed flag selects the status text and adds a hint. The when picks at
 * most one link: delivery navigation takes precedence, a "service_" type links to service tasks,
 * and other types get no button.
 */
@Composable
internal fun EvidenceRow(item: PendingEvidence, failed: Boolean, nav: NavController) {
    androidx.compose.material3.Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("任务 #${item.taskId} · ${SyncCenterPolicy.evidenceLabel(item.type)}")
            Text(if (failed) "补传失败，原记录保留" else "保存在本机，等待服务端确认")
            if (failed) {
                Text("请核对任务和凭证后，沿原流程处理；本页不会自动删除或重新拍摄")
            }
            when {
                SyncCenterPolicy.deliveryTaskCanOpen(item.taskId, item.type) ->
                    androidx.compose.material3.TextButton(onClick = DeliveryTaskNavAction(nav, item)) { Text("查看结算或退货进度") }
                item.type.startsWith("service_") ->
                    androidx.compose.material3.TextButton(onClick = ServiceTasksNavAction(nav)) {
                        Text("查看服务流程")
                    }
            }
        }
    }
}
