/*
 * Shows a driver's support chat with the merchant. On first composition it requests a chat
 * session, loads that session's messages, polls them every four seconds and scrolls to the newest
 * message when the count changes. Its state lives in remembered MutableState holders that are
 * passed to the top-bar actions, the send handler and reloadSupportMessages, so every path updates
 * the same list, error text and loading flag. Each reload is stamped with a generation number and
 * a session id, and only the newest reload for the current session may write results. A forced
 * reload keeps polling reloads from starting while it runs.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.ResponseValueContract
import com.syrania.youxiaojiang.driver.ui.components.ChatReplyMedia
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverSupportChatScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Null until the session call returns a valid id; while it is null, sending is disabled and
    // polling does not start.
    val idState = remember { mutableStateOf<Long?>(null) }
    val messages = remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
    val draft = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val sending = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Rises by one for each reload that actually starts; a finishing reload writes results only if
    // its own number still equals this value.
    val reloadGeneration = remember { mutableStateOf(0L) }
    // Counts forced reloads that are still running; non-forced polling reloads are skipped while
    // it is above zero.
    val foregroundReloadsInFlight = remember { mutableStateOf(0) }

    // With the defaults, a call is a silent background reload that yields to any forced reload.
    suspend fun reload(sessionId: Long, force: Boolean = false, showError: Boolean = false) =
        reloadSupportMessages(foregroundReloadsInFlight, reloadGeneration, idState, messages, errorMsg, loading, sessionId, force, showError)

    val load: suspend () -> Unit = {
        loading.value = true
        try {
            // The id in the reply must pass positiveLong, so a missing or invalid id ends loading
            // with an error and no message load is attempted.
            val body = NetworkModule.chatApi.session(mapOf("target" to "merchant", "channel" to "driver"))
            val sid = positiveLong(body["id"])
            if (sid == null) {
                errorMsg.value = "会话编号无效"
                loading.value = false
            } else {
                idState.value = sid
                // The first message load is forced and reports its errors, so a failure shows in
                // the banner even when no messages exist yet.
                reload(sid, force = true, showError = true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error text is cut to 120 characters so a long server message cannot flood the
            // banner; when there is no message, a fixed fallback text is shown.
            errorMsg.value = e.message?.take(120) ?: "会话创建失败"
            loading.value = false
        }
    }
    LaunchedEffect(Unit) { load() }
    // Keyed on the session id, so polling starts once a session exists and restarts if the id
    // changes; each pass waits 4000 ms before a non-forced reload.
    LaunchedEffect(idState.value) {
        val sid = idState.value ?: return@LaunchedEffect
        while (true) { delay(4000); reload(sid) }
    }
    // Keyed on the list size, so new messages scroll the list to the bottom, while a reload that
    // returns the same count leaves the scroll position alone.
    LaunchedEffect(messages.value.size) { if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.lastIndex) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("联系在线客服", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, "返回") } },
                actions = {
                    DriverSupportChatActions(idState, loading, scope, foregroundReloadsInFlight, reloadGeneration, messages, errorMsg)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = YxjColor.bgPage
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).imePadding()) {
            errorMsg.value?.let {
                Text(it, fontSize = 12.sp, color = YxjColor.hot, modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF0F0)).padding(10.dp))
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // The spinner appears only while loading with an empty list; once messages
                    // exist, later reloads keep the list on screen.
                    loading.value && messages.value.isEmpty() ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = YxjColor.primary)
                    messages.value.isEmpty() ->
                        Text("可咨询配送任务、异常上报和结算问题", fontSize = 12.sp, color = YxjColor.textHint, modifier = Modifier.align(Alignment.Center))
                    else -> LazyColumn(
                        Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) { messageItems(messages) }
                }
            }
            Row(Modifier.fillMaxWidth().background(Color.White).padding(10.dp), verticalAlignment = Alignment.Bottom) {
                OutlinedTextField(
                    draft.value,
                    onValueChange = draftChangeHandler(draft),
                    modifier = Modifier.weight(1f), placeholder = { Text("请输入消息") }, maxLines = 4
                )
                Spacer(Modifier.width(8.dp))
                // A send needs non-blank text, a known session and no send already in progress.
                val canSend = draft.value.isNotBlank() && idState.value != null && !sending.value
                // Sends under the stable client request id kept for this session and text, so a retry
                // after a failure is not stored twice.
                IconButton(
                    onClick = SendClickHandler(scope, idState, draft, sending, ctx, foregroundReloadsInFlight, reloadGeneration, messages, errorMsg, loading),
                    enabled = canSend,
                ) { SendButtonIcon(sending, draft) }
            }
        }
    }
}

/**
 * Reloads the support chat messages of [sessionId]. Shared by the screen, its refresh action and the
 * send handler, so all of them go through the same generation and foreground-reload bookkeeping.
 */
internal suspend fun reloadSupportMessages(
    foregroundReloadsInFlight: MutableState<Int>,
    reloadGeneration: MutableState<Long>,
    idState: MutableState<Long?>,
    messages: MutableState<List<SupportMessage>>,
    errorMsg: MutableState<String?>,
    loading: MutableState<Boolean>,
    sessionId: Long,
    force: Boolean,
    showError: Boolean,
) {
    // A forced reload always starts; a polling reload returns here without touching the generation
    // while any forced reload is running.
    if (!shouldStartSupportChatReload(force, foregroundReloadsInFlight.value)) return
    if (force) foregroundReloadsInFlight.value += 1
    // Restarts at 1 instead of overflowing
    val generation = if (reloadGeneration.value == Long.MAX_VALUE) 1L else reloadGeneration.value + 1L
    reloadGeneration.value = generation
    try {
        val result = NetworkModule.chatApi.messages(sessionId).mapNotNull(::supportMessageOf)
        // If another reload started after this one, or the session id changed, the result is
        // dropped so an older response cannot overwrite newer messages.
        if (isCurrentSupportChatReload(generation, reloadGeneration.value, sessionId, idState.value)) {
            messages.value = result
            errorMsg.value = null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure is reported only for the newest reload, and only when the caller asked for
        // errors or nothing is on screen yet, so a failed background poll keeps the current
        // messages without a banner.
        if (isCurrentSupportChatReload(generation, reloadGeneration.value, sessionId, idState.value) &&
            (showError || messages.value.isEmpty())
        ) errorMsg.value = e.message?.take(120) ?: "会话读取失败"
    } finally {
        // Only forced reloads raised the counter, so only they lower it, and it is clamped at
        // zero.
        if (force) foregroundReloadsInFlight.value = (foregroundReloadsInFlight.value - 1).coerceAtLeast(0)
        // Only the newest reload clears the loading flag, so an older reload that finishes first
        // does not end the loading state for a newer one.
        if (isCurrentSupportChatReload(generation, reloadGeneration.value, sessionId, idState.value)) loading.value = false
    }
}

/**
 * True only if no reload started after this one and its session is still the current, non-null
 * one; for example, request 5 against current 6 gives false.
 */
fun isCurrentSupportChatReload(requestSequence: Long, currentSequence: Long, requestedSessionId: Long, currentSessionId: Long?): Boolean =
    requestSequence == currentSequence && currentSessionId != null && requestedSessionId == currentSessionId

/**
 * Returns true for any forced reload, and for a polling reload only when zero forced reloads are
 * active.
 */
fun shouldStartSupportChatReload(foreground: Boolean, activeForegroundReloads: Int): Boolean =
    foreground || activeForegroundReloads == 0

@Composable
internal fun SupportBubble(message: SupportMessage) {
    // Roles "customer" and "driver" are drawn on the right in the primary colour; any other role,
    // including an empty one, is drawn on the left in white.
    val mine = message.fromRole in setOf("customer", "driver")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(Modifier.fillMaxWidth(0.82f).clip(RoundedCornerShape(12.dp)).background(if (mine) YxjColor.primary else Color.White).padding(horizontal = 12.dp, vertical = 9.dp)) {
            // Image and video messages pass their content as-is to ChatReplyMedia; every other
            // type is shown as text.
            if (message.msgType in setOf("image", "video")) ChatReplyMedia(message.msgType, message.content)
            else Text(message.content, fontSize = 14.sp, color = if (mine) Color.White else YxjColor.textPrimary)
            if (message.createTime.isNotBlank()) {
                Spacer(Modifier.size(3.dp))
                // The time is shown only when it is not blank; "T" is replaced by a space and the
                // result is cut to 16 characters, which for an ISO-style value keeps the date,
                // hours and minutes.
                Text(message.createTime.replace("T", " ").take(16), fontSize = 9.sp, color = if (mine) Color.White.copy(0.72f) else YxjColor.textHint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

private fun supportMessageOf(raw: Map<String, Any?>): SupportMessage? {
    // A message without a valid id, or whose trimmed content is blank, is dropped by the
    // mapNotNull in the reload.
    val id = positiveLong(raw["id"]) ?: return null
    val content = raw["content"]?.toString()?.trim().orEmpty()
    if (content.isBlank()) return null
    return SupportMessage(
        id,
        raw["fromRole"]?.toString()?.trim()?.lowercase().orEmpty(),
        content,
        raw["createTime"]?.toString().orEmpty(),
        raw["msgType"]?.toString() ?: "text"
    )
}

/**
 * Both the session id and message ids go through this single check.
 */
private fun positiveLong(value: Any?): Long? = ResponseValueContract.exactPositiveId(value)
