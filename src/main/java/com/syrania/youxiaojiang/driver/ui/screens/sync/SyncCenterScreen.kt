package com.syrania.youxiaojiang.driver.ui.screens.sync

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
private fun readSnapshot(content: Context, identity: DriverAccountSession): SyncSnapshot =
    synchronized(OfflineQueuePersistence.lock) {
        // Throws when the session changed before the read. The screen catches this like any read
        // failure, so nothing is read under another account's uid.
        check(identity.loggedIn && TokenStore.matches(identity)) {
            "登录会话已变化，请重新进入同步中心"
        }
        // Each entry is shown as its own panel, and the total becomes queueReadIssueCount.
        val issues = mutableListOf<String>()
        val pendingSnapshot = PendingTaskEventQueue.snapshotForUi(content, identity.ownerUid)
        if (pendingSnapshot.integrityBlockers.isNotEmpty()) {
            issues += "任务记录存在完整性问题，请到进行中页面核对；原记录未删除"
        }
        // Pending and failed evidence are read as one pair. If either read throws, both are
        // treated as unknown rather than showing half the picture.
        val evidenceSnapshot = runCatching {
            PendingEvidenceQueue.load(content, identity.ownerUid) to
                PendingEvidenceQueue.failed(content, identity.ownerUid)
        }
        if (evidenceSnapshot.isFailure) {
            issues += "凭证记录无法安全读取，原照片和记录已保留"
        }
        val queuedEvidence = evidenceSnapshot.getOrNull()
        val queuedLocations = runCatching {
            PendingLocationQueue.count(content, identity.ownerUid)
        }
        if (queuedLocations.isFailure) {
            issues += "位置记录无法完整读取，已暂停补传；请联系维护处理原记录"
        }
        SyncSnapshot(
            counts = SyncCenterCounts(
                pendingTasks = pendingSnapshot.pending.size.takeIf {
                    pendingSnapshot.integrityBlockers.isEmpty()
                },
                queuedEvidence = queuedEvidence?.first?.size,
                queuedLocations = queuedLocations.getOrNull(),
                failedItems = queuedEvidence?.let {
                    if (pendingSnapshot.integrityBlockers.isEmpty()) {
                        pendingSnapshot.failed.size + it.second.size
                    } else {
                        null
                    }
                },
                queueReadIssueCount = issues.size,
            ),
            pendingRecords = queuedEvidence?.first.orEmpty(),
            failedRecords = queuedEvidence?.second.orEmpty(),
            queueIssues = issues,
        )
    }

@Composable
fun SyncCenterScreen(nav: NavController) {
    val content = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val identity = TokenStore.captureSession()
    val scope = rememberCoroutineScope()
    var refreshTick by remember { mutableIntStateOf(0) }
    // Keyed on owner and generation, so a new session starts with no snapshot instead of showing
    // the previous account's records.
    var snapshot by remember(identity.ownerUid, identity.generation) { mutableStateOf<SyncSnapshot?>(null) }
    var reading by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Also keyed on the session, so status text from the previous account is dropped.
    var message by remember(identity.ownerUid, identity.generation) { mutableStateOf<String?>(null) }
    var queueReadError by remember(identity.ownerUid, identity.generation) { mutableStateOf<String?>(null) }
    val pendingRevision by PendingTaskEventQueue.revision.collectAsState()

    androidx.compose.runtime.DisposableEffect(lifecycleOwner.lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshTick++
        }
        // Adding the observer while already resumed delivers ON_RESUME at once. One extra read can
        // therefore follow the first launch.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops it from bumping refreshTick after this screen leaves
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Rereads on every resume, on each manual refresh, when the task queue revision changes, and
    // when the session changes.
    LaunchedEffect(refreshTick, pendingRevision, identity.ownerUid, identity.generation) {
        reading = true
        queueReadError = null
        try {
            val nextSnapshot = withContext(Dispatchers.IO) {
                readSnapshot(content, identity)
            }
            // The session may change during the IO read. In that case the result is discarded and
            // the snapshot keeps its old value.
            if (TokenStore.matches(identity)) snapshot = nextSnapshot
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Old counts are cleared so they are never shown next to a read error as if they were
            // current.
            snapshot = null
            queueReadError = "当前记录无法安全读取，请重新登录或稍后刷新；未清空任何记录"
        } finally {
            reading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("同步中心", color = YxjColor.textMain, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) { Text("‹", color = YxjColor.textMain, fontSize = 22.sp) }
                },
                actions = {
                    TextButton(
                        onClick = { if (!reading) refreshTick++ },
                        enabled = !reading,
                    ) { Text(if (reading) "读取中" else "刷新", color = YxjColor.primary) }
                },
            )
        },
        containerColor = YxjColor.bgPage,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (reading) item { InfoPanel("正在读取", "正在检查本机待同步记录", null) }
            message?.let { item { Text(it, color = YxjColor.primary, fontSize = 13.sp) } }
            queueReadError?.let { item { InfoPanel("记录不可读", it, null) } }
            snapshot?.let { currentSnapshot ->
                currentSnapshot.queueIssues.forEach { issue ->
                    item { InfoPanel("需要核对", issue, null) }
                }
                item {
                    SyncSummary(
                        counts = currentSnapshot.counts,
                        busy = busy,
                        onRefresh = { refreshTick++ },
                        onUpload = {
                            if (!busy) {
                                // This guards against double taps. busy is reset whether
                                // scheduling succeeds or fails.
                                busy = true
                                message = "正在补传"
                                scope.launch {
                                    val queued = runCatching {
                                        withContext(Dispatchers.IO) { PendingEvidenceQueue.requestProcessing(content, identity) }
                                    }
                                    queued
                                        .onSuccess {
                                            // After scheduling, a reread makes the counts reflect
                                            // the queue.
                                            refreshTick++
                                            message = if (it) "已安排补传；将在当前队列处理完成后继续" else "登录会话已变化，未安排补传"
                                        }
                                        .onFailure { message = "无法安排补传，请稍后重试；已保存记录未删除" }
                                    busy = false
                                }
                            }
                        },
                    )
                }
                item {
                    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = YxjColor.bgWhite)) {
                        Text(
                            "保存成功仅表示留在本机；服务端确认后才从本机记录中移除。未确认记录不会被压缩、删除或覆盖。",
                            modifier = Modifier.padding(14.dp),
                            color = YxjColor.textSub,
                            fontSize = 13.sp,
                        )
                    }
                }
                item { Text("待确认照片", color = YxjColor.textMain, fontWeight = FontWeight.SemiBold) }
                if (currentSnapshot.pendingRecords.isEmpty()) {
                    item { EmptyRows("无待确认记录") }
                } else {
                    // LazyColumn keys must be unique across the whole column. An id appearing in
                    // both pending and failed lists, or twice in one, would fail.
                    items(currentSnapshot.pendingRecords, key = { it.id }) { EvidenceRow(it, false, nav) }
                }
                item { Text("已停止补传的记录", color = YxjColor.textMain, fontWeight = FontWeight.SemiBold) }
                if (currentSnapshot.failedRecords.isEmpty()) {
                    item { EmptyRows("无停止补传的记录") }
                } else {
                    items(currentSnapshot.failedRecords, key = { it.id }) { EvidenceRow(it, true, nav) }
                }
            }
        }
    }
}

@Composable
private fun EvidenceRow(item: PendingEvidence, failed: Boolean, nav: NavController) {
    androidx.compose.material3.Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("任务 #${item.taskId} · ${SyncCenterPolicy.evidenceLabel(item.type)}")
            Text(if (failed) "补传失败，原记录保留" else "保存在本机，等待服务端确认")
            // Failed records only give guidance. This screen never deletes or retakes them.
            if (failed) {
                Text("请核对任务和凭证后，沿原流程处理；本页不会自动删除或重新拍摄")
            }
            when {
                // Delivery-openable records are checked first. Other types open the service flow
                // only with the "service_" prefix, and any remaining type gets no action.
                SyncCenterPolicy.deliveryTaskCanOpen(item.taskId, item.type) ->
                    androidx.compose.material3.TextButton(onClick = {
                        nav.navigate("delivery/${item.taskId}") {
                            // Repeated taps reuse the top destination instead of stacking copies.
                            launchSingleTop = true
                        }
                    }) { Text("查看结算或退货进度") }
                item.type.startsWith("service_") ->
                    androidx.compose.material3.TextButton(onClick = { nav.navigate("serviceFlow") { launchSingleTop = true } }) {
                        Text("查看服务流程")
                    }
            }
        }
    }
}
