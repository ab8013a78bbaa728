/*
 * Keeps one authenticated chat WebSocket open while at least one caller holds it through acquire,
 * and turns incoming JSON frames into chat, order and notice messages on a replaying flow plus
 * notifications. Each connection attempt takes a new serial paired with the captured account
 * session. Socket callbacks, pings, deliveries and reconnects re-check that pair under lock, so
 * work from a superseded socket or another account is dropped. Unexpected closes retry with
 * backoff, while auth rejections mark the session terminal until it changes.
 */
package com.syrania.youxiaojiang.driver.data.ws

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.syrania.youxiaojiang.driver.DriverApp
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.util.PushManager
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * JSONObject escapes the text, and every frame is marked as sent by the driver under the fixed
 * brand.
 */
internal fun encodeDriverMessage(text: String): String = JSONObject().apply {
    put("type", "msg")
    put("text", text)
    put("from", "driver")
    put("brand", "yxj")
}.toString()

/**
 * Throws on text that is not a JSON object, and handleMessage catches that. Example:
 * {"type":"msg","text":"hi"} has neither a nested message nor fromRole, so the role falls to the
 * from default of service and the content to text.
 */
internal fun parseDriverMessage(text: String): DriverChatEvent {
    val obj = JSONObject(text)
    return when (obj.optString("type")) {
        "new-message", "msg", "new_message" -> {
            val nested = obj.optJSONObject("message")
            // The nested fromRole wins, then the top-level fromRole, then from; a frame marked
            // from driver keeps that role, and handleMessage drops it.
            val role = nested?.optString("fromRole").orEmpty()
                .ifEmpty { obj.optString("fromRole") }
                .ifEmpty { obj.optString("from", "service") }
            // The content may end up empty, and handleMessage drops such chats.
            val content = nested?.optString("content").orEmpty()
                .ifEmpty { obj.optString("content") }
                .ifEmpty { obj.optString("text") }
            // Typed message events notify the driver; untyped payloads below do not.
            DriverChatEvent.Chat(role, content, notifyUser = true)
        }
        "new-order", "order-assigned" ->
            DriverChatEvent.OrderAssigned(obj.optString("orderNo").ifEmpty { obj.optString("id") })
        "notice", "system" ->
            DriverChatEvent.SystemNotice(obj.optString("content").ifEmpty { obj.optString("text") })
        "pong" -> DriverChatEvent.Ignore
        else -> {
            val nested = obj.optJSONObject("message")
            val content = nested?.optString("content").orEmpty().ifEmpty { obj.optString("content") }
            val role = nested?.optString("fromRole").orEmpty().ifEmpty { obj.optString("fromRole") }
            // Unknown types get no from or text fallback and no default role, so both fields must
            // be present and non-blank.
            if (content.isNotBlank() && role.isNotBlank()) {
                DriverChatEvent.Chat(role, content, notifyUser = false)
            } else {
                DriverChatEvent.Ignore
            }
        }
    }
}

/**
 * Methods whose names end in Locked expect the caller to already hold lock.
 */
object ChatWs {
    /**
     * Hosts reconnect tasks, ping loops and the dispatchers built by the default runtime; nothing
     * here cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Production wiring, replaced only through the test hooks. The authoritative refresh runs both
     * REST calls before rethrowing, the order failure first, so one failing call never skips the
     * other.
     */
    private val defaultRuntime = DriverChatRuntime(
        captureSession = { TokenStore.captureSession() },
        captureRequestSession = { TokenStore.captureRequestSession() },
        sessionMatches = { expected -> TokenStore.matches(expected) },
        openSocket = { request, listener -> NetworkModule.okHttp.newWebSocket(request, listener) },
        wsUrl = { NetworkModule.currentWsBase() + "ws/chat?brand=yxj&channel=driver" },
        scheduler = DriverChatScheduler { delayMillis, action ->
            val job = scope.launch {
                // The delay and the action share one coroutine, so cancelling the task during the
                // delay prevents the action.
                delay(delayMillis)
                action()
            }
            DriverChatScheduledTask { job.cancel() }
        },
        dispatcherFactory = { refreshAuthoritativeState ->
            DriverSerialChatDispatcher(
                scope = scope,
                authoritativeRefresh = refreshAuthoritativeState,
            )
        },
        encodeMessage = ::encodeDriverMessage,
        parseMessage = ::parseDriverMessage,
        notify = { id, title, body -> PushManager.notify(DriverApp.instance, id, title, body) },
        refreshAuthoritativeState = {
            val order = runCatching { NetworkModule.driverP1Api.ongoing() }
            val support = runCatching { NetworkModule.driverP2Api.messages(page = 0, size = 50) }
            order.exceptionOrNull()?.let { throw it }
            support.exceptionOrNull()?.let { throw it }
        },
    )

    // 版本号控制：每次 connect() 递增，旧连接的回调通过版本号判断自己是否过期
    private val lock = Any()
    /**
     * Reference count kept by acquire and release; connect and scheduled reconnects do nothing
     * while it is zero.
     */
    private var subscribers = 0
    private var connectivityRegistered = false
    private var runtime = defaultRuntime
    private var ws: WebSocket? = null
    /**
     * Also advanced by every invalidation and wraps to 1; callbacks compare it with the value they
     * captured.
     */
    private var connectionSerial = 0L
    /**
     * Cleared by invalidation but kept after an ordinary disconnect, so reconnecting the same
     * session keeps the replay.
     */
    private var activeSession: DriverAccountSession? = null
    /**
     * Session the server rejected; it blocks connect and reconnect for that exact session until
     * logout or a different session.
     */
    private var terminalSession: DriverAccountSession? = null
    private var deliveryDispatcher: DriverChatDispatcher? = null
    /**
     * Consecutive failures fed to the backoff policy; reset on open, explicit disconnect,
     * resetRetry and immediate reconnects.
     */
    private var failedAttempts: Long = 0
    /**
     * At most one pending reconnect; scheduleReconnectLocked adds none while this is set.
     */
    private var reconnectJob: DriverChatScheduledTask? = null
    private var pingJob: Job? = null

    private val _status = MutableStateFlow(Status.Disconnected)
    val status: StateFlow<Status> = _status.asStateFlow()

    data class Message(val from: String, val text: String, val time: Long = System.currentTimeMillis())
    /**
     * A replay of 50 lets screens that subscribe later see recent messages; it is wiped on logout,
     * explicit disconnect and account change.
     */
    private val _incoming = MutableSharedFlow<Message>(
        replay = 50,
        extraBufferCapacity = 64,
    )
    val incoming = _incoming.asSharedFlow()
    enum class Status { Disconnected, Connecting, Connected }

    fun initialize(context: Context) {
        synchronized(lock) {
            if (connectivityRegistered) return
            // A missing ConnectivityManager or a failed registration leaves the flag false, so a
            // later call tries again.
            val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
                ?: return
            val registered = runCatching {
                manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        onNetworkAvailable()
                    }
                })
            }
            if (registered.isSuccess) {
                connectivityRegistered = true
            }
        }
    }

    /**
     * Returns the count before incrementing, so the first caller gets 0; it never connects by
     * itself.
     */
    fun acquire(): Int = synchronized(lock) { subscribers++ }

    /**
     * Clamps at zero so an unmatched release cannot go negative; the release that reaches zero
     * disconnects.
     */
    fun release() {
        val shouldDisconnect = synchronized(lock) {
            subscribers = (subscribers - 1).coerceAtLeast(0)
            subscribers == 0
        }
        if (shouldDisconnect) disconnect()
    }

    /**
     * Runs in three steps: claim a new serial under lock, open the socket without the lock, then
     * re-check under lock before storing it, because another connect, disconnect or logout may run
     * in between.
     */
    fun connect() {
        val session = runtime.captureSession()
        // Logging out also clears the terminal mark, so the next login can connect.
        if (!session.loggedIn) {
            synchronized(lock) {
                terminalSession = null
                invalidateConnectionLocked(NORMAL_CLOSE, "logged out", clearReplay = true)
            }
            return
        }

        val serial = synchronized(lock) {
            if (subscribers <= 0 || terminalSession == session) return
            // Avoids a second socket while this same session is already connecting or connected.
            if (status.value.let { it == Status.Connecting || it == Status.Connected } &&
                activeSession == session
            ) {
                return
            }
            // Closes any previous socket with 1001; the replay is cleared only when a different
            // account was active.
            invalidateConnectionLocked(
                1001,
                "session changed",
                clearReplay = activeSession != null && activeSession != session,
            )
            reconnectJob?.cancel()
            reconnectJob = null
            connectionSerial = nextSerial(connectionSerial)
            val nextSerial = connectionSerial
            activeSession = session
            terminalSession = null
            // The refresh hook captures this serial and session, so a refresh from an old
            // connection does nothing.
            deliveryDispatcher = runtime.dispatcherFactory {
                refreshAuthoritativeStateIfCurrent(nextSerial, session)
            }
            _status.value = Status.Connecting
            nextSerial
        }

        // A request session that belongs to another account or has no token ends the attempt as
        // terminal, with no retry until the session changes.
        val requestSession = runtime.captureRequestSession()
        if (requestSession.account != session || requestSession.bearerToken.isNullOrBlank()) {
            handleTerminalDisconnect(serial, session)
            return
        }
        val request = Request.Builder()
            .url(runtime.wsUrl())
            .header("Authorization", "Bearer ${requestSession.bearerToken}")
            .build()

        // Failing to even create the socket counts as recoverable and schedules a backoff
        // reconnect.
        val opened = runCatching { runtime.openSocket(request, listener(serial, session)) }
        if (opened.isFailure) {
            handleDisconnect(serial, session, mayReconnect = true, terminal = false)
            return
        }
        val socket = opened.getOrThrow()
        // The socket is closed and not stored if it was superseded while opening.
        synchronized(lock) {
            if (!isCurrentConnectionLocked(serial, session) ||
                !runtime.sessionMatches(session)
            ) {
                socket.close(NORMAL_CLOSE, "stale session")
                return
            }
            ws = socket
        }
    }

    /**
     * Cancels any pending reconnect, resets backoff and clears the replay, but leaves the
     * subscriber count and the terminal mark as they are.
     */
    fun disconnect() {
        synchronized(lock) {
            reconnectJob?.cancel()
            reconnectJob = null
            failedAttempts = 0
            invalidateConnectionLocked(NORMAL_CLOSE, "user disconnect", clearReplay = true)
        }
    }

    /**
     * Resumes any refresh the dispatcher held back, then reconnects without waiting for backoff;
     * onAppForeground does the same.
     */
    fun onNetworkAvailable() {
        synchronized(lock) {
            deliveryDispatcher?.resumePendingRefresh()
        }
        reconnectImmediately()
    }

    fun onAppForeground() {
        synchronized(lock) {
            deliveryDispatcher?.resumePendingRefresh()
        }
        reconnectImmediately()
    }

    /**
     * Neither cancels a scheduled reconnect nor starts one.
     */
    fun resetRetry() {
        synchronized(lock) {
            failedAttempts = 0
            deliveryDispatcher?.resumePendingRefresh()
        }
    }

    /**
     * Drops the text silently unless connected for a session that still matches. The local echo as
     * me appears only when OkHttp accepted the frame into its queue, and it goes through the
     * dispatcher, so it is skipped if the connection changes first.
     */
    fun send(text: String) {
        val payload = runtime.encodeMessage(text)
        val sent = synchronized(lock) {
            val session = activeSession
            if (status.value != Status.Connected || session == null ||
                !runtime.sessionMatches(session)
            ) {
                return
            }
            val delivered: Boolean = ws?.send(payload) == true
            if (delivered) DriverChatDelivery(connectionSerial, session) else null
        } ?: return
        dispatchIfCurrent(
            sent.serial,
            sent.session,
            DriverChatDeliveryPriority.IMPORTANT,
        ) { _incoming.tryEmit(Message("me", text)) }
    }

    /**
     * Callbacks other than onClosing act only while their captured serial and session are still
     * current.
     */
    private fun listener(
        serial: Long,
        session: DriverAccountSession,
    ) = object : WebSocketListener() {
        // A superseded socket is closed on open; otherwise the status becomes Connected, backoff
        // resets and pings start.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (!isCurrentConnectionLocked(serial, session) ||
                    !runtime.sessionMatches(session)
                ) {
                    webSocket.close(NORMAL_CLOSE, "stale session")
                    return
                }
                _status.value = Status.Connected
                failedAttempts = 0
                reconnectJob?.cancel()
                reconnectJob = null
                startPingLocked(serial, session)
            }
        }

        // Delivery re-checks currency, because parsing runs outside the lock.
        override fun onMessage(webSocket: WebSocket, text: String) {
            val deliverable = synchronized(lock) {
                isCurrentConnectionLocked(serial, session) && runtime.sessionMatches(session)
            }
            if (deliverable) handleMessage(serial, session, text)
        }

        // Answers the server close with the same code; the outcome is handled in onClosed.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }

        // Codes 1000, 4001 and 4003 never reconnect, and only 4001 and 4003 mark the session
        // terminal; for example, 1011 schedules a backoff reconnect.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            val terminal = code == TERMINAL_AUTH || code == TERMINAL_FORBIDDEN
            handleDisconnect(
                serial,
                session,
                mayReconnect = code !in NON_RECONNECT_CLOSES,
                terminal = terminal,
            )
        }

        // An HTTP 401 or 403 handshake response is terminal; any other failure, including no
        // response (code -1), retries with backoff.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val code = response?.code ?: -1
            val terminal = code == HTTP_UNAUTHORIZED || code == HTTP_FORBIDDEN
            handleDisconnect(
                serial,
                session,
                mayReconnect = !terminal,
                terminal = terminal,
            )
        }
    }

    private fun handleMessage(
        serial: Long,
        session: DriverAccountSession,
        payload: String,
    ) {
        // A payload that fails to parse is shown as a silent service chat containing the raw text.
        val event = runCatching { runtime.parseMessage(payload) }.getOrElse {
            DriverChatEvent.Chat("service", payload, notifyUser = false)
        }
        when (event) {
            is DriverChatEvent.Chat -> {
                // Drops empty bodies and the driver's own frames; every role other than ai is
                // shown as service.
                if (event.body.isBlank() || event.fromRole == "driver") return
                dispatchIfCurrent(serial, session, DriverChatDeliveryPriority.IMPORTANT) {
                    _incoming.tryEmit(
                        Message(if (event.fromRole == "ai") "ai" else "service", event.body)
                    )
                    if (event.notifyUser) {
                        runCatching {
                            // The id is the clock modulo 100000, so it lies in 0..99999 (at
                            // 1234567 ms it is 34567); the body is cut to 120 characters.
                            runtime.notify(
                                (System.currentTimeMillis() % 100_000).toInt(),
                                if (event.fromRole == "ai") "智能助理" else "调度回复",
                                event.body.take(120),
                            )
                        }
                    }
                }
            }
            is DriverChatEvent.OrderAssigned -> {
                val text = "新订单分配: ${event.orderNo}"
                // Order events always notify, even with an empty order number, and are the only
                // deliveries marked REFRESHABLE.
                dispatchIfCurrent(serial, session, DriverChatDeliveryPriority.REFRESHABLE) {
                    _incoming.tryEmit(Message("system", text))
                    runCatching {
                        runtime.notify((System.currentTimeMillis() % 100_000).toInt(), "新订单待取件", text)
                    }
                }
            }
            is DriverChatEvent.SystemNotice -> {
                // Blank notices are dropped without notifying.
                if (event.body.isNotBlank()) {
                    dispatchIfCurrent(serial, session, DriverChatDeliveryPriority.IMPORTANT) {
                        _incoming.tryEmit(Message("system", event.body))
                    }
                }
            }
            DriverChatEvent.Ignore -> Unit
        }
    }

    /**
     * Does nothing when stale. It keeps activeSession, so a later connect for the same session
     * keeps the replay.
     */
    private fun handleDisconnect(
        serial: Long,
        session: DriverAccountSession,
        mayReconnect: Boolean,
        terminal: Boolean,
    ) {
        synchronized(lock) {
            if (!isCurrentConnectionLocked(serial, session)) return
            ws = null
            stopPingLocked()
            closeDeliveryDispatcherLocked()
            _status.value = Status.Disconnected
            if (terminal) terminalSession = session
            if (mayReconnect && !terminal) scheduleReconnectLocked(session)
        }
    }

    /**
     * Like a terminal handleDisconnect, but it never schedules a reconnect.
     */
    private fun handleTerminalDisconnect(serial: Long, session: DriverAccountSession) {
        synchronized(lock) {
            if (!isCurrentConnectionLocked(serial, session)) return
            ws = null
            stopPingLocked()
            closeDeliveryDispatcherLocked()
            terminalSession = session
            _status.value = Status.Disconnected
        }
    }

    /**
     * Cancels any pending reconnect, resets the count and tears down leftover state, clearing the
     * replay only on an account change. It then calls connect outside the lock, and connect
     * re-reads the session.
     */
    private fun reconnectImmediately() {
        val shouldConnect = synchronized(lock) {
            val session = runtime.captureSession()
            // No reconnect without subscribers, while logged out, or for a rejected session.
            if (subscribers <= 0 || !session.loggedIn || terminalSession == session) return@synchronized false
            if ((status.value == Status.Connected || status.value == Status.Connecting) &&
                activeSession == session
            ) return@synchronized false
            reconnectJob?.cancel()
            reconnectJob = null
            failedAttempts = 0
            if (activeSession != null || _status.value != Status.Disconnected) {
                invalidateConnectionLocked(
                    1001,
                    "connection refresh",
                    clearReplay = activeSession != session,
                )
            }
            true
        }
        if (shouldConnect) connect()
    }

    /**
     * The saturating attempt count sets the delay. The task re-checks subscribers, session,
     * terminal mark and Disconnected status under lock, since any of them may change during the
     * delay.
     */
    private fun scheduleReconnectLocked(session: DriverAccountSession) {
        if (reconnectJob != null || subscribers <= 0 || !runtime.sessionMatches(session) ||
            terminalSession == session
        ) return
        failedAttempts = if (failedAttempts == Long.MAX_VALUE) Long.MAX_VALUE else failedAttempts + 1L
        val delayMillis = DriverChatReconnectPolicy.delayMillis(failedAttempts)
        reconnectJob = runtime.scheduler.schedule(delayMillis) {
            val shouldConnect = synchronized(lock) {
                // Cleared first so that a failing connect can schedule the next reconnect.
                reconnectJob = null
                subscribers > 0 && runtime.sessionMatches(session) &&
                    terminalSession != session && status.value == Status.Disconnected
            }
            if (shouldConnect) connect()
        }
    }

    /**
     * Pings every 25 s and stops by itself once the connection is no longer current and Connected;
     * pong replies parse to Ignore.
     */
    private fun startPingLocked(
        serial: Long,
        session: DriverAccountSession,
    ) {
        stopPingLocked()
        pingJob = scope.launch {
            while (true) {
                delay(25_000)
                val alive = synchronized(lock) {
                    isCurrentConnectionLocked(serial, session) &&
                        status.value == Status.Connected &&
                        runtime.sessionMatches(session)
                }
                if (!alive) return@launch
                synchronized(lock) { ws?.send("{\"type\":\"ping\"}") }
            }
        }
    }

    private fun stopPingLocked() {
        pingJob?.cancel()
        pingJob = null
    }

    /**
     * Checks currency once before handing the action to the dispatcher and again when it runs,
     * since the dispatcher may run it later; the dispatch result is ignored.
     */
    private fun dispatchIfCurrent(
        serial: Long,
        session: DriverAccountSession,
        priority: DriverChatDeliveryPriority,
        action: () -> Unit,
    ) {
        val dispatcher = synchronized(lock) {
            val eligible =
                isCurrentConnectionLocked(serial, session) && runtime.sessionMatches(session)
            val dispatcher = deliveryDispatcher
            if (eligible) dispatcher else null
        } ?: return
        dispatcher.dispatch(priority) {
            deliverIfCurrent(serial, session, action)
        }
    }

    /**
     * The action runs while holding lock, so no invalidation can slip between the check and the
     * emission.
     */
    private inline fun deliverIfCurrent(
        serial: Long,
        session: DriverAccountSession,
        action: () -> Unit,
    ) {
        synchronized(lock) {
            val eligible =
                isCurrentConnectionLocked(serial, session) && runtime.sessionMatches(session)
            if (!eligible) return
            action()
        }
    }

    /**
     * Checks before and after the REST refresh, which runs unlocked; the notice appears only if
     * the connection is still current, and refresh exceptions reach the dispatcher.
     */
    private suspend fun refreshAuthoritativeStateIfCurrent(
        serial: Long,
        session: DriverAccountSession,
    ) {
        val current = synchronized(lock) {
            isCurrentConnectionLocked(serial, session) && runtime.sessionMatches(session)
        }
        if (!current) return
        runtime.refreshAuthoritativeState()
        val stillCurrent = synchronized(lock) {
            isCurrentConnectionLocked(serial, session) && runtime.sessionMatches(session)
        }
        if (stillCurrent) {
            runCatching {
                runtime.notify(
                    (System.currentTimeMillis() % 100_000).toInt(),
                    "实时消息已核对",
                    "消息较多，已从服务端核对最新任务和通知，请打开对应页面查看",
                )
            }
        }
    }

    /**
     * Advances the serial first so callbacks from the closing socket count as stale; reconnectJob
     * and terminalSession are left to the callers.
     */
    private fun invalidateConnectionLocked(
        closeCode: Int,
        closeReason: String,
        clearReplay: Boolean,
    ) {
        connectionSerial = nextSerial(connectionSerial)
        stopPingLocked()
        closeDeliveryDispatcherLocked()
        ws?.close(closeCode, closeReason)
        ws = null
        activeSession = null
        _status.value = Status.Disconnected
        if (clearReplay) clearReplayLocked()
    }

    private fun closeDeliveryDispatcherLocked() {
        deliveryDispatcher?.close()
        deliveryDispatcher = null
    }

    private fun isCurrentConnectionLocked(
        serial: Long,
        session: DriverAccountSession,
    ): Boolean = connectionSerial == serial && activeSession == session

    /**
     * Empties only the replay cache; active collectors keep what they already received.
     */
    private fun clearReplayLocked() {
        _incoming.resetReplayCache()
    }

    /**
     * Tears down the connection and resets all counters and marks before swapping the runtime;
     * resetRuntimeAfterTest does the same and restores production.
     */
    internal fun installRuntimeForTest(testRuntime: DriverChatRuntime) {
        synchronized(lock) {
            invalidateConnectionLocked(NORMAL_CLOSE, "test reset", clearReplay = true)
            reconnectJob?.cancel()
            reconnectJob = null
            subscribers = 0
            failedAttempts = 0
            terminalSession = null
            runtime = testRuntime
        }
    }

    internal fun resetRuntimeAfterTest() {
        synchronized(lock) {
            invalidateConnectionLocked(NORMAL_CLOSE, "test complete", clearReplay = true)
            reconnectJob?.cancel()
            reconnectJob = null
            subscribers = 0
            failedAttempts = 0
            terminalSession = null
            runtime = defaultRuntime
        }
    }

    // Wraps around to 1 instead of overflowing.
    private fun nextSerial(current: Long): Long =
        if (current == Long.MAX_VALUE) 1L else current + 1L

    private const val NORMAL_CLOSE = 1000
    /**
     * Application close codes in the 4000-4999 range; both mark the session terminal.
     */
    private const val TERMINAL_AUTH = 4001
    private const val TERMINAL_FORBIDDEN = 4003
    private const val HTTP_UNAUTHORIZED = 401
    private const val HTTP_FORBIDDEN = 403
    private val NON_RECONNECT_CLOSES = listOf(NORMAL_CLOSE, TERMINAL_AUTH, TERMINAL_FORBIDDEN)
}
