/*
 * Runs the driver's task plaza screen. On entry it loads the service hotline, then the saved
 * distance, then the online and dispatch status, then the nearby task list. All state lives in
 * remembered Compose holders created in TaskPlazaTabScreen; they are passed to top-level suspend
 * helpers like fetchStatus and fetchPlaza, which write results back through small setter
 * functions. A distance change reloads only after the first load has finished. While the driver is
 * online, a 30-second loop polls silently and plays sound, vibration and speech for task ids
 * missing from the previous fetch.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DriverDistanceText
import com.syrania.youxiaojiang.driver.data.store.OfficialContactStore
import com.syrania.youxiaojiang.driver.service.DriverLocation
import com.syrania.youxiaojiang.driver.service.LocationService
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty
import com.syrania.youxiaojiang.driver.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import com.syrania.youxiaojiang.driver.util.PushManager
import kotlinx.coroutines.launch

/**
 * Builds the fallback onboarding-pending message with the current hotline appended; both resolve
 * functions below fall back to it.
 */
fun dispatchPendingText(servicePhone: String): String {
    return "待入驻：请完成仍待通过的必修培训，并等待运营审核启用接单权限。咨询热线：$servicePhone"
}

/**
 * Trims the server status text and keeps it only if it is non-blank and does not contain 押金;
 * otherwise it returns dispatchPendingText. Example: null, "  " and any text containing 押金 all
 * give the pending text, while " 可接单 " becomes "可接单". The pending text starts with 待入驻, which
 * statusTitle relies on.
 */
fun resolveDispatchStatusText(serverText: String?, servicePhone: String): String {
    val text = serverText
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.contains("押金") }
    return text ?: dispatchPendingText(servicePhone)
}

/**
 * Turns a fetch failure message into display text. Null or blank gives a generic retry prompt, a
 * message containing 押金 gives the pending text, and anything else is shown trimmed. Example: an
 * exception message " timeout " is stored as "timeout".
 */
internal fun resolveDispatchFailureText(serverText: String?, servicePhone: String): String {
    val text = serverText?.trim().orEmpty()
    if (text.isEmpty()) return "接单状态读取失败，请刷新后重试"
    return if (text.contains("押金")) dispatchPendingText(servicePhone) else text
}

/**
 * 任务广场 Tab —— 司机端抢单主入口。
 *
 * 顶部在线开关 + 距离选择 (3 / 5 / 10 / 20 km 及当前距离).
 * 列表每项可"抢单", 弹窗二次确认.
 */
@Composable
fun TaskPlazaTabScreen(nav: NavController, onGrabbed: () -> Unit = {}) {
    // Context is reused for status, location service, alerts and toasts; the coroutine scope below
    // runs every click-started suspend helper.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Mirrors the backend online flag after fetchStatus; the header text, the switch and the
    // polling effect all read it.
    val online = remember { mutableStateOf(false) }
    // Radius in km sent to the plaza API. It stays at 10 until the saved preference arrives, and
    // it keys both the reload and the polling effects.
    val maxDist = remember { mutableIntStateOf(10) }
    val tasks = remember { mutableStateOf<List<DeliveryTask>>(emptyList()) }
    // Starts true so the first frame shows the loading text rather than the empty state.
    val loading = remember { mutableStateOf(true) }
    // 首次加载完成前, 距离变化的 LaunchedEffect 直接跳过,
    // 避免初始化写回距离时重复 fetchPlaza。
    val initialLoadComplete = remember { mutableStateOf(false) }
    // Message from the last failed fetchPlaza, cleared on the next success. Whether tasks is empty
    // decides between the full error state and the retry banner.
    val loadError = remember { mutableStateOf<String?>(null) }
    // Non-null while the grab confirmation dialog is open for that task.
    val confirmTask = remember { mutableStateOf<DeliveryTask?>(null) }
    // 入驻门禁: null=尚未读取, true=可接单, false=不可接单。
    val dispatchEligible = remember { mutableStateOf<Boolean?>(null) }
    // Raw status code (pending_training, pending_review, or unverified when missing), used only to
    // choose statusTitle.
    val dispatchStatus = remember { mutableStateOf<String?>(null) }
    // Raw server message; it is shown only after passing through resolveDispatchStatusText.
    val dispatchStatusText = remember { mutableStateOf<String?>(null) }
    // Seeded from the cached hotline so messages built before refreshServicePhone returns still
    // include a number.
    val servicePhone = remember { mutableStateOf(OfficialContactStore.cachedServicePhone(ctx)) }
    // 按任务 id 记录抢单请求 id。
    val grabRequestIds = remember { androidx.compose.runtime.mutableStateMapOf<Long, String>() }
    // 上次拉到的 task id 集合; null = 尚未拉取。
    val prevTaskIds = remember { mutableStateOf<Set<Long>?>(null) }

    // 进屏时拉客服电话、距离偏好、接单状态与任务列表。
    LaunchedEffect(Unit) {
        // Loading is already true on first composition; this keeps it true for the whole sequence
        // below.
        loading.value = true
        // The hotline is refreshed first, so failure text built by fetchStatus or fetchPlaza below
        // uses the current number.
        servicePhone.value = OfficialContactStore.refreshServicePhone(ctx)
        // A failed preference call is ignored and the radius stays at 10. A successful value is
        // clamped to 1..50, so 0 becomes 1 and 80 becomes 50.
        runCatching {
            NetworkModule.driverP2Api.preference()
        }.onSuccess { pref ->
            // initialLoadComplete 仍为 false, 这里写回距离不会触发第二次 fetchPlaza。
            maxDist.intValue = pref.maxDistanceKm.coerceIn(1, 50)
        }
        // Status is read before the plaza. It also sets online, which launches the polling effect,
        // and it may start or stop LocationService.
        fetchStatus(ctx, online, dispatchEligible, dispatchStatus, dispatchStatusText)
        // detectNew is off here, so this call only records the first id set in prevTaskIds without
        // alerting; later polls compare against it.
        fetchPlaza(maxDist, prevTaskIds, ctx, dispatchEligible, tasks, loadError, servicePhone)
        loading.value = false
        // Set last, so any maxDist write made above leaves the distance effect inert.
        initialLoadComplete.value = true
    }

    // 只在 initialLoadComplete=true 之后才响应 distance 变更.
    LaunchedEffect(maxDist.intValue) {
        if (!initialLoadComplete.value) return@LaunchedEffect
        // A reload shows the loading text only when the list is empty; if tasks exist, they stay
        // visible during the fetch.
        loading.value = true
        fetchPlaza(maxDist, prevTaskIds, ctx, dispatchEligible, tasks, loadError, servicePhone)
        loading.value = false
    }

    // polling — 仅在线时每 30 秒静默拉一次, 不显示加载中.
    LaunchedEffect(online.value, maxDist.intValue) {
        // The effect is keyed on online and maxDist, so changing either cancels the running loop
        // and starts a new one. The 30-second timer therefore restarts after a chip tap or a
        // toggle.
        if (!online.value) return@LaunchedEffect
        while (true) {
            // The delay comes first, so the first poll happens 30 s after the loop starts, never
            // immediately. The loop ends only when it is cancelled by a key change or by the
            // screen leaving composition.
            kotlinx.coroutines.delay(30_000)
            // detectNew=true compares the result against prevTaskIds and alerts for ids not seen
            // before; loading is never touched.
            fetchPlaza(maxDist, prevTaskIds, ctx, dispatchEligible, tasks, loadError, servicePhone, detectNew = true)
        }
    }

    // Recomputed on every recomposition from the raw server text and the current hotline.
    val resolvedDispatchStatusText = resolveDispatchStatusText(dispatchStatusText.value, servicePhone.value)
    // An explicit status code wins. Otherwise the title is 待入驻 when the resolved text starts with
    // it (the fallback message, or server text that starts that way); anything else gets the
    // generic unconfirmed title.
    val statusTitle = when {
        dispatchStatus.value == "pending_training" -> "必修培训待完成"
        dispatchStatus.value == "pending_review" -> "待运营审核"
        resolvedDispatchStatusText.startsWith("待入驻") -> "待入驻"
        else -> "接单资格待确认"
    }

    Column(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        // 顶 Header: 在线 toggle + 距离选 + 手动刷 + 任务数
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
                .padding(18.dp),
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Explore, null, modifier = Modifier.size(28.dp), tint = Color.White)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("任务广场", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        // The count reflects the list currently shown, which after a failed
                        // refresh is the previous result.
                        Text("附近 ${maxDist.intValue} km 内 · 共 ${tasks.value.size} 单", color = Color.White.copy(0.85f), fontSize = 11.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(if (online.value) "在线" else "离线", color = Color.White, fontSize = 11.sp)
                        // The switch does not write online itself; toggleOnline runs in the screen
                        // scope with all the state holders.
                        Switch(
                            checked = online.value,
                            onCheckedChange = { v -> scope.launch { toggleOnline(v, ctx, online, dispatchEligible, dispatchStatus, dispatchStatusText, maxDist, prevTaskIds, tasks, loadError, servicePhone) } },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White, checkedTrackColor = YxjColor.success,
                                uncheckedThumbColor = Color.White, uncheckedTrackColor = Color.White.copy(0.3f),
                            ),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // 快速距离 chips + 刷新
                Row {
                    // The chips always include the current radius. With maxDist 15 the row is [3,
                    // 5, 10, 15, 20]; with 10 it stays [3, 5, 10, 20].
                    val options = listOf(3, 5, 10, 20)
                    // 同时显示用户实际 maxDistanceKm.
                    val all = (options + maxDist.intValue).distinct().sorted()
                    all.forEach { d ->
                        val selected = d == maxDist.intValue
                        // Tapping a chip writes maxDist, which fires the reload effect and
                        // restarts the polling loop.
                        Box(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (selected) Color.White else Color.White.copy(0.18f))
                                .clickable { maxDist.intValue = d }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            Text(
                                "$d km",
                                color = if (selected) YxjColor.primary else Color.White,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Filled.Refresh, null,
                        modifier = Modifier.size(22.dp).clickable {
                            // Manual refresh passes the status holders as well as the list holders
                            // to refreshPlaza.
                            scope.launch {
                                refreshPlaza(
                                    loading,
                                    ctx,
                                    online,
                                    dispatchEligible,
                                    dispatchStatus,
                                    dispatchStatusText,
                                    maxDist,
                                    prevTaskIds,
                                    tasks,
                                    loadError,
                                    servicePhone,
                                )
                            }
                        },
                        tint = Color.White,
                    )
                }
            }
        }

        // 待入驻顶部提示条
        if (dispatchEligible.value == false) {
            // Shown whenever eligibility is false, including after fetchStatus failed or got no
            // boolean eligibility and stored false.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(YxjColor.warning.copy(alpha = 0.12f))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(resolvedDispatchStatusText, color = YxjColor.hot, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }

        // Stale-data banner: it appears only when a fetch failed but earlier tasks are still kept.
        // Tapping it retries through plazaLoadFetchAction.
        if (loadError.value != null && tasks.value.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(YxjColor.warning.copy(alpha = 0.12f))
                    .clickable {
                        scope.launch {
                            plazaLoadFetchAction(
                                loading,
                                maxDist,
                                prevTaskIds,
                                ctx,
                                dispatchEligible,
                                tasks,
                                loadError,
                                servicePhone,
                            )
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    "刷新失败，当前显示上次结果；点击重试",
                    color = YxjColor.hot,
                    fontSize = 12.sp,
                )
            }
        }

        // Branch order matters. Loading shows only when nothing is listed, and ineligibility takes
        // priority over a load error when the list is empty.
        if (loading.value && tasks.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = YxjColor.textSecondary)
            }
        } else if (dispatchEligible.value == false && tasks.value.isEmpty()) {
            // The status empty state passes the status holders along, so eligibility can be
            // re-read and not just the list.
            YxjEmpty(
                title = statusTitle,
                hint = resolvedDispatchStatusText,
                glyph = "⏳",
                actionText = "刷新状态",
                onAction = {
                    scope.launch {
                        plazaRefreshAction(
                            loading,
                            ctx,
                            online,
                            dispatchEligible,
                            dispatchStatus,
                            dispatchStatusText,
                            maxDist,
                            prevTaskIds,
                            tasks,
                            loadError,
                            servicePhone,
                        )
                    }
                },
            )
        } else if (loadError.value != null && tasks.value.isEmpty()) {
            // The hint is the failure text already mapped by resolveDispatchFailureText.
            YxjEmpty(
                title = "附近任务读取失败",
                hint = loadError.value,
                glyph = "!",
                actionText = "重新加载",
                onAction = {
                    scope.launch {
                        plazaRefreshRetryAction(
                            loading,
                            ctx,
                            online,
                            dispatchEligible,
                            dispatchStatus,
                            dispatchStatusText,
                            maxDist,
                            prevTaskIds,
                            tasks,
                            loadError,
                            servicePhone,
                        )
                    }
                },
            )
        } else if (tasks.value.isEmpty()) {
            // Reached when there is no error and no eligibility block but the list is empty; the
            // hint depends on the online flag.
            YxjEmpty(
                title = "暂无附近订单",
                hint = if (online.value) "正在为你监听新订单…" else "上线后可查看实时订单",
                glyph = "📭",
            )
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
            ) {
                // Items are keyed by task id, so the list must not contain duplicate ids.
                // PlazaTaskItem returns an item builder, which is invoked here with the item scope
                // and index.
                items(tasks.value.size, key = { tasks.value[it].id }) { i ->
                    PlazaTaskItem(tasks.value, dispatchEligible, ctx, resolvedDispatchStatusText, grabRequestIds, confirmTask)(this, i)
                }
            }
        }
    }

    // Copying confirmTask into a local gives the dialog content a non-null task to read.
    val t = confirmTask.value
    if (t != null) {
        // Dismissing or cancelling only clears confirmTask. The confirm button builds a handler
        // with GrabTaskClick and invokes it immediately.
        AlertDialog(
            onDismissRequest = { confirmTask.value = null },
            confirmButton = {
                TextButton(onClick = {
                    GrabTaskClick(
                        ctx,
                        resolvedDispatchStatusText,
                        grabRequestIds,
                        t,
                        scope,
                        dispatchEligible,
                        confirmTask,
                        onGrabbed,
                        maxDist,
                        prevTaskIds,
                        tasks,
                        loadError,
                        servicePhone,
                    )()
                }) {
                    Text("确认抢单", color = YxjColor.primary, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmTask.value = null }) {
                    Text("取消")
                }
            },
            title = {
                Text("确认抢单?")
            },
            text = {
                Column {
                    // Falls back to #id when orderNo is null; the reward shows 0.00 when absent.
                    Text("订单号: ${t.orderNo ?: "#${t.id}"}", fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("预估收入 ¥${t.estimatedReward ?: "0.00"}", color = YxjColor.hot, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(DriverDistanceText.display(t.distanceKm), color = YxjColor.textSecondary, fontSize = 12.sp)
                }
            },
        )
    }
}

/**
 * A compact task row. Tapping anywhere on the row calls onGrab whatever the eligibility; only the
 * button changes. When eligible, the 抢单 button calls onGrab; otherwise the 待入驻 button shows
 * dispatchStatusText in a toast.
 */
@Composable
private fun TaskPlazaItem(
    t: DeliveryTask,
    dispatchEligible: Boolean,
    ctx: Context,
    dispatchStatusText: String,
    grabRequestIds: androidx.compose.runtime.snapshots.SnapshotStateMap<Long, String>,
    onGrab: (DeliveryTask) -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(YxjColor.bgWhite)
            .clickable { onGrab(t) }
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(DriverDistanceText.display(t.distanceKm), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text("订单号: ${t.orderNo ?: "#${t.id}"}", fontSize = 11.sp, color = YxjColor.textSecondary)
                // Missing pickup or delivery addresses are shown as a dash.
                Text("收件: ${t.pickupAddress ?: "—"}", fontSize = 11.sp, color = YxjColor.textSecondary)
                Text("送达: ${t.deliveryAddress ?: "—"}", fontSize = 11.sp, color = YxjColor.textSecondary)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("¥${t.estimatedReward ?: "0.00"}", color = YxjColor.hot, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.height(6.dp))
                if (dispatchEligible) {
                    OutlinedButton(
                        onClick = { onGrab(t) },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    ) { Text("抢单", fontSize = 11.sp) }
                } else {
                    OutlinedButton(
                        onClick = { Toast.makeText(ctx, dispatchStatusText, Toast.LENGTH_SHORT).show() },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    ) { Text("待入驻", fontSize = 11.sp) }
                }
            }
        }
    }
}

/**
 * One-line accessors over the screen's state holders. They only read or write value or intValue,
 * which lets top-level helpers take the holders instead of raw values.
 */
private fun isOnline(state: MutableState<Boolean>) = state.value
internal fun setOnline(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun getCount(state: MutableIntState) = state.intValue
private fun getTasks(state: MutableState<List<DeliveryTask>>) = state.value
private fun isRefreshing(state: MutableState<Boolean>) = state.value
internal fun setLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isAlertEnabled(state: MutableState<Boolean>) = state.value
private fun setAlertEnabled(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getErrorText(state: MutableState<String?>) = state.value
private fun getSelectedTask(state: MutableState<DeliveryTask?>) = state.value
internal fun isDispatchEligible(state: MutableState<Boolean?>) = state.value
private fun getDispatchStatus(state: MutableState<String?>) = state.value
private fun getDispatchStatusText(state: MutableState<String?>) = state.value
internal fun getServicePhone(state: MutableState<String>) = state.value
private fun getPlazaIds(state: MutableState<Set<Long>?>) = state.value

/** 新广场单出现:响提示音 + 震动 + 文字播报。
 *  播报文字按接单资格区分:资格明确为 false 时只提示查看订单。
 *  各种系统调用都 swallow Throwable,保证不阻断列表刷新。 */
private fun alertNewTask(context: Context, dispatchEligibleState: MutableState<Boolean?>, n: Int) {
    // Each system call sits in its own runCatching, so a ringtone failure does not skip the
    // vibration or the spoken text.
    runCatching {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        RingtoneManager.getRingtone(context.applicationContext, uri)?.play()
    }
    runCatching {
        val v = context.getSystemService(Vibrator::class.java)
        // getSystemService may return null, hence the check. VibrationEffect needs API 26, so
        // older devices get no vibration. The waveform starts at once, vibrates 300 ms, pauses 100
        // ms, then vibrates 300 ms; -1 means no repeat.
        if (v != null && v.hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 300, 100, 300), -1))
        }
    }
    // Only an explicit false changes the wording; null and true both urge grabbing. Example: n=2
    // with eligibility false speaks "广场新增 2 单, 可先查看订单".
    val text = if (isDispatchEligible(dispatchEligibleState) == false) "广场新增 $n 单, 可先查看订单"
               else "广场新增 $n 单, 快去抢单"
    PushManager.speak(context, text)
}

/** 拉一次接单广场并刷新列表。
 *  detectNew 时对比上次的单号集合,有新增就提示;上次集合为 null 时只刷新不提示。 */
internal suspend fun fetchPlaza(
    countState: MutableIntState,
    plazaIdsState: MutableState<Set<Long>?>,
    context: Context,
    dispatchEligibleState: MutableState<Boolean?>,
    tasksState: MutableState<List<DeliveryTask>>,
    errorTextState: MutableState<String?>,
    servicePhoneState: MutableState<String>,
    detectNew: Boolean = false,
) {
    // The radius is read from countState at call time, so a poll uses the current maxDist. On
    // failure, tasks and prevTaskIds are left untouched, so the next successful poll still
    // compares against the last good list.
    runCatching { NetworkModule.driverP1Api.plaza(getCount(countState)) }
        .onSuccess { list ->
            val ids = list.map { it.id }.toSet()
            val oldIds = getPlazaIds(plazaIdsState)  // null = 还没有上次的单号集合
            if (detectNew && oldIds != null) {
                // Example: previous ids {1, 2, 3} and a response with {2, 3, 4, 5} give ids -
                // oldIds = {4, 5}, so the alert reports 2. The removed id 1 does not count.
                val newCount = (ids - oldIds).size
                if (newCount > 0) alertNewTask(context, dispatchEligibleState, newCount)
            }
            // The list, the id set and the cleared error are written together, so the next poll
            // compares against exactly the list on screen.
            setTasks(tasksState, list)
            setPlazaIds(plazaIdsState, ids)
            setFetchError(errorTextState, null)
        }
        .onFailure { e ->
            // 保留旧 tasks 继续兜底展示
            setFetchError(errorTextState, resolveDispatchFailureText(e.message, getServicePhone(servicePhoneState)))
        }
}

/** 拉一次后端状态(在线态 + 接单资格)。
 *  在线且有精确定位权限时启动 LocationService 持续上报定位;
 *  在线但没有精确定位权限时改为离线、通知服务端下线并停掉 Service。 */
internal suspend fun fetchStatus(
    context: Context,
    isOnlineState: MutableState<Boolean>,
    dispatchEligibleState: MutableState<Boolean?>,
    dispatchStatusState: MutableState<String?>,
    dispatchStatusTextState: MutableState<String?>,
) {
    // The status response is read by string keys with safe casts; a missing or non-boolean
    // isOnline counts as offline.
    runCatching { NetworkModule.driverP1Api.status() }
        .onSuccess { st ->
            setOnline(isOnlineState, st["isOnline"] as? Boolean ?: false)
            // A missing or non-boolean eligibility is stored as false. It is paired with the
            // cannot-verify message instead of the server text, so the UI prompts for a retry.
            val eligible = st["dispatchEligible"] as? Boolean
            setDispatchEligible(dispatchEligibleState, eligible ?: false)
            // A missing status becomes unverified, which matches neither explicit statusTitle
            // case.
            setDispatchStatus(dispatchStatusState, st["dispatchStatus"] as? String ?: "unverified")
            setDispatchStatusText(
                dispatchStatusTextState,
                if (eligible == null) {
                    "接单资格暂无法核验，请刷新后重试"
                } else {
                    st["dispatchStatusText"] as? String
                },
            )
            // 后端在线=true 且有精确定位权限 → 启动持续上报。
            if (isOnline(isOnlineState) && DriverLocation.hasPrecisePermission(context)) {
                // A failure to start the service is ignored; the online flag stays true.
                runCatching { LocationService.start(context.applicationContext) }
            } else if (isOnline(isOnlineState)) {
                // Without precise location, the screen marks itself offline first, then tells the
                // server and stops the service; failures of either call are ignored. When the
                // backend reports offline, the service is neither started nor stopped here.
                setOnline(isOnlineState, false)
                runCatching { NetworkModule.driverP1Api.goOffline() }
                runCatching { LocationService.stop(context.applicationContext) }
            }
        }
        .onFailure {
            // 状态拉失败 → 按离线、接单资格未核验处理
            setOnline(isOnlineState, false)
            setDispatchEligible(dispatchEligibleState, false)
            setDispatchStatus(dispatchStatusState, "unverified")
            setDispatchStatusText(dispatchStatusTextState, "接单资格暂无法核验，请刷新后重试")
        }
}

// Task card composable for the plaza tab, and small helpers that write values
// into the screen's state holders.
@Composable
internal fun PlazaTaskCard(
    task: DeliveryTask,
    dispatchLocked: Boolean,
    onGrab: () -> Unit,
) {
    // dispatchLocked only switches the button label between 待入驻 and 立即抢单; onGrab is wired the same
    // way in both cases.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = YxjColor.bgPaper),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    task.orderNo ?: "#${task.id}",
                    color = YxjColor.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    DriverDistanceText.display(task.distanceKm),
                    color = YxjColor.primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The creation time line is left out entirely when createTime is null.
            task.createTime?.let {
                Text(it, color = YxjColor.textHint, fontSize = 10.sp)
            }
            Spacer(Modifier.height(10.dp))

            // 取货点
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = YxjColor.warning,
                )
                Spacer(Modifier.width(4.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // A null address shows a placeholder label instead of a dash; maxLines keeps
                    // each address on one line.
                    Text(
                        task.pickupAddress ?: "取货地址",
                        color = YxjColor.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    Text("取货", color = YxjColor.textHint, fontSize = 10.sp)
                }
            }
            Row(modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null,
                    modifier = Modifier.size(12.dp), tint = YxjColor.textHint)
            }
            // 送达点
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = YxjColor.hot,
                )
                Spacer(Modifier.width(4.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        task.deliveryAddress ?: "送达地址",
                        color = YxjColor.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    Text("送达", color = YxjColor.textHint, fontSize = 10.sp)
                }
            }

            // 货物信息
            Spacer(Modifier.height(10.dp))
            Text(
                buildString {
                    append(task.goodsDesc ?: "燃料")
                    task.goodsWeight?.let { append(" · ${it}kg") }
                    task.goodsValue?.let { append(" · 货值¥$it") }
                },
                color = YxjColor.textSecondary,
                fontSize = 11.sp,
            )

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("预估收入", color = YxjColor.textSecondary, fontSize = 10.sp)
                    Text(
                        "¥${task.estimatedReward ?: "0.00"}",
                        color = YxjColor.hot,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                YxjGradientButton(
                    text = if (dispatchLocked) "待入驻" else "立即抢单",
                    onClick = onGrab,
                    modifier = Modifier.width(120.dp).height(40.dp),
                )
            }
        }
    }
}

/**
 * Setters used by fetchStatus, fetchPlaza and the action helpers. Each writes its holder directly,
 * so every composable reading that holder recomposes.
 */
private fun setIntState(state: MutableIntState, v: Int) { state.intValue = v }
internal fun setDispatchEligible(state: MutableState<Boolean?>, v: Boolean?) { state.value = v }
internal fun setDispatchStatus(state: MutableState<String?>, v: String?) { state.value = v }
internal fun setDispatchStatusText(state: MutableState<String?>, v: String?) { state.value = v }
internal fun setFetchError(state: MutableState<String?>, v: String?) { state.value = v }
internal fun setPlazaIds(state: MutableState<Set<Long>?>, v: Set<Long>?) { state.value = v }
internal fun setTasks(state: MutableState<List<DeliveryTask>>, v: List<DeliveryTask>) { state.value = v }
internal fun setConfirmTask(state: MutableState<DeliveryTask?>, v: DeliveryTask?) { state.value = v }
