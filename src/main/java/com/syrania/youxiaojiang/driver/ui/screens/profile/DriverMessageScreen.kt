/*
 * Shows the driver's messages for the selected type tab, with a top-bar action that marks every
 * message read. A remembered load-state machine holds the rows and unread count, and its state is
 * copied into loadState so Compose redraws. reloadDriverMessages runs whenever the tab index
 * changes. A tapped row goes through handleDriverMessageClick, which marks it read on the server
 * and then in the machine before navigating by the message's reference type. A load error shows a
 * retry banner above any rows the last snapshot still holds.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverMessage
import com.syrania.youxiaojiang.driver.ui.Routes
import com.syrania.youxiaojiang.driver.ui.components.YErrorRetry
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 司机消息：类型 Tab、分页加载状态、点开即已读并打开关联页、全部已读。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverMessageScreen(nav: NavController) {
    val tabIdx = remember { mutableStateOf(0) }
    val machine = remember { DriverMessageLoadStateMachine() }
    // The screen reads only this copy, so every machine change must be followed by assigning
    // machine.state here, as reloadDriverMessages does before and after its fetch.
    val loadState = remember { mutableStateOf(machine.state) }
    val markingAllRead = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Keyed on the tab index: the first composition loads, and a tab switch cancels the running
    // load and starts page 0 of the new type.
    LaunchedEffect(tabIdx.value) { reloadDriverMessages(machine, tabIdx, loadState) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("消息中心") },
                navigationIcon = { NavBackButton(nav) },
                actions = {
                    with(
                        MarkAllReadAction(
                            canMarkAllRead = (loadState.value.snapshot?.unreadCount ?: 0) > 0 && !markingAllRead.value,
                            scope, ctx, markingAllRead, machine, tabIdx, loadState,
                        )
                    ) { invoke() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        containerColor = YxjColor.bgPage,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            TabRow(selectedTabIndex = tabIdx.value, containerColor = Color.White) { TabsContent(tabIdx, machine, loadState)() }
            val state = loadState.value
            val messages = state.snapshot?.messages
            // The banner is drawn above the list rather than instead of it, so rows from an
            // earlier snapshot stay visible under the error.
            if (state is DriverMessageLoadState.Error) {
                YErrorRetry(state.message, ReloadOnRetryCallback(scope, machine, tabIdx, loadState))
            }
            when {
                // The spinner appears only while loading with no snapshot rows yet; a reload over
                // existing rows keeps showing them.
                messages == null && state is DriverMessageLoadState.Loading ->
                    Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = YxjColor.primary) }
                // With an error and no rows only the retry banner shows, so the empty placeholder
                // is not drawn on top of it.
                messages.isNullOrEmpty() -> if (state !is DriverMessageLoadState.Error) YxjEmpty("暂无消息")
                else -> {
                    val onClick = MessageClickCallback(scope, ctx, nav, machine, loadState)
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keyed by id so each row keeps its identity when the message flips to
                        // read and the list is redrawn.
                        items(messages, key = { it.id }) { msg -> DriverMessageRow(msg) { onClick(msg) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun DriverMessageRow(msg: DriverMessage, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Read messages get a transparent dot of the same size, so their titles line up with those
        // of unread rows.
        Box(Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape).background(if (msg.isRead) Color.Transparent else YxjColor.hot))
        Column(Modifier.weight(1f)) {
            Row {
                Text(msg.title, color = YxjColor.textPrimary, fontSize = 14.sp,
                    fontWeight = if (msg.isRead) FontWeight.Normal else FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                // Keeps the first 16 characters after swapping T for a space, so a
                // yyyy-MM-ddTHH:mm:ss value shows as date plus hour and minute; a null time shows
                // empty text.
                Text(msg.createTime?.replace("T", " ")?.take(16).orEmpty(), color = YxjColor.textHint, fontSize = 11.sp)
            }
            // A blank body is skipped together with its spacer, so the row keeps only the title
            // line.
            msg.body?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = YxjColor.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/** Loads page 0 of the selected tab's type and publishes the machine's state before and after. */
internal suspend fun reloadDriverMessages(
    machine: DriverMessageLoadStateMachine,
    tabIdx: MutableState<Int>,
    loadState: MutableState<DriverMessageLoadState>,
) {
    // Always requests page 0 with a page size of 20 for the type of the current tab.
    val type = TAB_TYPES[tabIdx.value].key
    // The token from begin goes back into succeed or fail, so the machine can match the result
    // with the request that started it.
    val token = machine.begin(type)
    loadState.value = machine.state
    try {
        val resp = NetworkModule.driverP2Api.messages(type, 0, 20)
        machine.succeed(token, TAB_TYPES[tabIdx.value].key, resp.list, resp.unreadCount)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure without a message is recorded with an empty text.
        machine.fail(token, TAB_TYPES[tabIdx.value].key, e.message.orEmpty())
    }
    loadState.value = machine.state
}

/** Marks an unread message read (locally too), then opens what it refers to, if anything. */
internal suspend fun handleDriverMessageClick(
    ctx: Context,
    nav: NavController,
    msg: DriverMessage,
    machine: DriverMessageLoadStateMachine,
    onStateChanged: () -> Unit,
) {
    // Read messages skip the server call and go straight to navigation.
    if (!msg.isRead) {
        try {
            NetworkModule.driverP2Api.markRead(msg.id)
            // The local mark happens only after the server accepts it; on failure a toast appears
            // and navigation still goes ahead.
            machine.markReadLocally(msg.id)
            onStateChanged()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(ctx, "标记已读失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    // A task, order or course message without a refId yields null, as does an unknown type, and
    // the function returns without navigating.
    val route = when (msg.refType) {
        "task" -> msg.refId?.let { Routes.deliveryTaskDetail(it) }
        "order" -> msg.refId?.let { Routes.orderDetail(it) }
        "rating" -> "ratings"
        "earning" -> "earning_center"
        "withdrawal" -> "withdraw"
        "course" -> msg.refId?.let { "course_detail/$it" }
        "level" -> "driver_level"
        else -> null
    } ?: return
    // Navigation must run on the main thread; a destination not in the graph is skipped rather than
    // crashing the message list.
    withContext(Dispatchers.Main.immediate) { runCatching { nav.navigate(route) } }
}

/** Result marker of a successful mark-all-read. */
internal class MarkAllReadSucceeded

/** Marks every message read on the server, then reloads; false when the server call failed. */
internal suspend fun processDriverMessagesMarkAllRead(
    onSucceeded: () -> MarkAllReadSucceeded,
    reload: suspend () -> Unit,
): Boolean {
    // Only this server call decides the result: any non-cancellation exception from it returns
    // false before onSucceeded or reload run.
    try {
        NetworkModule.driverP2Api.markAllRead()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return false
    }
    // An exception thrown by reload propagates to the caller rather than becoming false.
    onSucceeded()
    reload()
    return true
}
