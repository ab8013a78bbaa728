/*
 * Shows the driver's delivery tasks as a list filtered by status tabs, either under a top bar for
 * the orders route or bare for a tab host. OrderListBody holds the selected tab, the visible rows,
 * the loading and error flags, and a per-tab map of the last successful rows. A LaunchedEffect
 * keyed on the tab and a reload counter runs reloadOrderTasks, which writes those states back.
 * RetainedListPresentationPolicy then picks one of four layouts from the flags, and DriverTaskCard
 * draws each task row. Every write made after the network call is guarded by the request gate's
 * isCurrent check for that call.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DeliveryRewardPresentationPolicy
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.ui.Routes
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty
import com.syrania.youxiaojiang.driver.ui.components.YxjLoading
import com.syrania.youxiaojiang.driver.ui.components.YxjStatusBadge
import com.syrania.youxiaojiang.driver.ui.state.LatestRequestGate
import com.syrania.youxiaojiang.driver.ui.state.RetainedListPresentation
import com.syrania.youxiaojiang.driver.ui.state.RetainedListPresentationPolicy
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.util.concurrent.CancellationException

/**
 * Wraps the shared list body in a Scaffold with a coloured top bar; the inner padding from the
 * Scaffold is applied so the list starts below the bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderListScreen(initialStatus: String, nav: NavController) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的配货任务") },
                navigationIcon = { NavIconButton(nav) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = YxjColor.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { inner ->
        Box(modifier = androidx.compose.ui.Modifier.padding(inner)) {
            OrderListBody(
                initialStatus = initialStatus,
                onTaskClick = OpenTaskDetail(nav)
            )
        }
    }
}

/** 路由 orders?status={status}：按路由参数选中初始标签。 */
@Composable
fun OrdersScreen(nav: NavController) {
    // The route argument is read once and remembered, so later back stack changes while this entry
    // is shown do not alter the initial tab.
    val status = remember { nav.currentBackStackEntry?.arguments?.getString("status") }
    // A missing status argument becomes an empty string, and DriverTaskTab.fromRouteStatus decides
    // which tab that selects.
    OrderListScreen(status.orEmpty(), nav)
}

/**
 * 不带顶栏的任务列表，显示全部状态的任务。
 */
@Composable
fun OrderTabScreen(nav: NavController) {
    // Uses the same body as the routed screen but starts on the "all" status and navigates
    // straight to the task detail route for the tapped id.
    OrderListBody(
        initialStatus = "all",
        onTaskClick   = { id -> nav.navigate(Routes.deliveryTaskDetail(id)) }
    )
}

@Composable
private fun OrderListBody(
    initialStatus: String,
    onTaskClick: (Long) -> Unit
) {
    // The initial status is mapped to a tab only on first composition; after that, only taps on
    // the tab row change it.
    val currentTab = remember { mutableStateOf(DriverTaskTab.fromRouteStatus(initialStatus)) }
    val tasks = remember { mutableStateOf<List<DeliveryTask>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Only a counter that reloads when bumped; its value means nothing, but changing it restarts
    // the LaunchedEffect even when the tab stays the same.
    val reloadKey = remember { mutableStateOf(0) }
    // Holds the last rows loaded for each tab, so switching back to a visited tab can show its old
    // rows at once while the fresh request runs.
    val successfulByTab = remember { mutableStateMapOf<DriverTaskTab, List<DeliveryTask>>() }
    val requestGate = remember { LatestRequestGate() }

    // When either key changes, Compose cancels the running load coroutine and starts a new one.
    // This is why reloadOrderTasks rethrows cancellation rather than reporting it as an error.
    LaunchedEffect(currentTab.value, reloadKey.value) {
        reloadOrderTasks(
            gate = requestGate,
            retained = successfulByTab,
            loading = loading,
            tasks = tasks,
            loadError = loadError,
            tab = currentTab.value
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // Every tab gets weight 1f in the Row, so all tabs share the width equally in their
            // enum order.
            DriverTaskTab.entries.forEach { tab ->
                val selected = tab == currentTab.value
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) YxjColor.primaryLight.copy(alpha = 0.3f) else Color.Transparent)
                        .clickable {
                            // Setting the tab is enough to trigger loading, because
                            // currentTab.value is a key of the LaunchedEffect above.
                            currentTab.value = tab
                        }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text        = tab.getLabel(),
                        color       = if (selected) YxjColor.primary else YxjColor.textSecondary,
                        fontSize    = 13.sp,
                        fontWeight  = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
        Divider()

        // The three flags are reduced to one presentation. The DATA branch still checks loading
        // and loadError itself, so existing rows stay visible with an inline spinner or error
        // banner above them.
        when (RetainedListPresentationPolicy.resolve(loading.value, loadError.value, tasks.value.isNotEmpty())) {
            RetainedListPresentation.LOADING -> YxjLoading("加载任务中…")

            RetainedListPresentation.ERROR -> {
                YxjEmpty(
                    title = "任务读取失败",
                    hint = loadError.value,
                    glyph = "!",
                    actionText = "重新加载",
                    onAction = { reloadKey.value += 1 }
                )
            }

            RetainedListPresentation.EMPTY -> YxjEmpty(title = "暂无任务", hint = "切换状态后重试", glyph = "📥")
            RetainedListPresentation.DATA -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 10.dp),
            ) {
                // A spinner takes precedence over the error banner; both sit above the rows
                // instead of replacing them.
                if (loading.value) item { YxjLoading("加载任务中…") }
                else if (loadError.value != null) item { ErrorBanner(loadError, reloadKey) }
                // Task ids are the lazy keys, so each id must appear only once in the list;
                // LazyColumn rejects duplicate keys.
                items(tasks.value.size, key = { tasks.value[it].id }) { i ->
                    TaskItemContent(tasks.value, i, onTaskClick)
                }
            }
        }
    }
}

@Composable
internal fun DriverTaskCard(task: DeliveryTask, onClick: () -> Unit) {
    // Collapses server statuses for the badge, for example "accepted" shows as "pending" and both
    // "picked" and "arrived" show as "ongoing".
    val displayStatus = when (task.status) {
        "accepted"            -> "pending"
        "picked", "arrived"   -> "ongoing"
        else                  -> task.status    // 其余状态原样显示
    }
    Card(
        modifier = Modifier
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the order number when present, otherwise the numeric id, for example id 42
                // with no orderNo gives "#42".
                Text(
                    text       = "#" + (task.orderNo ?: task.id.toString()),
                    color      = YxjColor.textSecondary,
                    fontSize   = 11.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.weight(1f))
                YxjStatusBadge(displayStatus)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    imageVector        = Icons.Filled.LocationOn,
                    contentDescription = null,
                    modifier           = Modifier.size(18.dp),
                    tint               = YxjColor.primary
                )
                Spacer(Modifier.width(4.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Falls back from delivery address to pickup address, then to a placeholder
                    // when both are null.
                    Text(
                        text       = task.deliveryAddress ?: task.pickupAddress ?: "地址待补充",
                        color      = YxjColor.textPrimary,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // The contact line appears if either name or phone is non-blank; a null part
                    // is printed as an empty string around the two-space gap.
                    if (!task.customerName.isNullOrBlank() || !task.customerPhone.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text     = (task.customerName ?: "") + "  " + (task.customerPhone ?: ""),
                            color    = YxjColor.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // The label and amount come from DeliveryRewardPresentationPolicy, and the reward row
            // is drawn only when it yields a non-null amount.
            val rewardPresentation = DeliveryRewardPresentationPolicy.resolve(task)
            if (rewardPresentation.amount != null) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = rewardPresentation.label, color = YxjColor.textSecondary, fontSize = 11.sp)
                    Spacer(Modifier.weight(1f))
                    Text(
                        text       = "¥" + rewardPresentation.amount.toPlainString(),
                        color      = YxjColor.hot,
                        fontSize   = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * A one-dp horizontal rule drawn as a filled Box in the page divider colour.
 */
@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(YxjColor.divider)
    )
}

/**
 * Loads one tab's tasks into the shared states. It first shows cached rows and a loading flag,
 * then fetches, and on success stores the rows both in the per-tab cache and as the visible list.
 */
private suspend fun reloadOrderTasks(
    gate: LatestRequestGate,
    retained: SnapshotStateMap<DriverTaskTab, List<DeliveryTask>>,
    loading: MutableState<Boolean>,
    tasks: MutableState<List<DeliveryTask>>,
    loadError: MutableState<String?>,
    tab: DriverTaskTab,
) {
    // The token from begin is what later isCurrent checks compare against, so begin must run
    // before any state is touched.
    val request = gate.begin()
    loading.value = true
    // Shows the cached rows for this tab right away, or an empty list on the first visit, so rows
    // from the previous tab never stay on screen under the new one.
    tasks.value = retained[tab].orEmpty()
    loadError.value = null
    try {
        val rows = NetworkModule.driverP1Api.myTasks(tab.getQueryValue())
        // Rows are cached and shown only if this request is still current; otherwise they are
        // dropped.
        if (gate.isCurrent(request)) {
            retained[tab] = rows
            tasks.value = rows
        }
    } catch (cause: CancellationException) {
        // Cancellation from a tab switch or reload has to reach the coroutine machinery; catching
        // it below as a Throwable would show a false error.
        throw cause
    } catch (cause: Throwable) {
        if (gate.isCurrent(request)) {
            // Any other failure becomes the error text, using a fixed message when the exception
            // has none. The cached and visible rows are left as they were.
            loadError.value = cause.message ?: "任务读取失败"
        }
    } finally {
        // The loading flag is cleared only by the current request, so a superseded call cannot
        // stop the spinner of the newer one.
        if (gate.isCurrent(request)) loading.value = false
    }
}
