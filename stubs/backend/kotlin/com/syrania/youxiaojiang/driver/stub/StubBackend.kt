// Stand-in for the app's real backend, used by runs and tests only (never shipped with the app).
// An in-memory HTTPS server for api.courierhub.example: REST under /api/v2/..., the chat socket
// /ws/chat, uploaded and downloadable files, and POST /__stub/reset to reload the seed.
package com.syrania.youxiaojiang.driver.stub

import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level as LogLevel
import java.util.logging.Logger
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object StubBackend {
    @JvmStatic
    fun main(args: Array<String>) {
        val opts = args.toList().chunked(2).filter { it.size == 2 }.associate { (k, v) -> k.removePrefix("--") to v }
        val port = opts["port"]?.toInt() ?: 443
        val host = opts["host"] ?: "127.0.0.1"
        val state = State(opts["seed"] ?: "stubs/backend/seed.json").also { it.load() }
        Logger.getLogger(MockWebServer::class.java.name).level = LogLevel.WARNING
        val server = MockWebServer()
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.useHttps(sslContext(opts["keystore"] ?: "stubs/backend/tls/server.p12", "changeit").socketFactory, false)
        server.dispatcher = Router(state, server)
        server.start(InetAddress.getByName(host), port)
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { server.shutdown() } })
        println("STUB READY ${server.port}")
        System.out.flush()
        CountDownLatch(1).await()
    }
}

/** One open chat socket of a driver; the server pushes new-message / order-assigned / notice frames through it. */
class ChatSocket(val uid: Long, private val state: State) : WebSocketListener() {
    @Volatile private var ws: WebSocket? = null

    fun send(text: String) { ws?.send(text) }

    override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; state.sockets += this }
    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(state.lock) { state.onSocketText(this, text) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { state.sockets -= this; webSocket.close(code, null) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { state.sockets -= this }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { state.sockets -= this }
}

private class Route(val method: String, pattern: String, val public: Boolean, val handle: State.(Req) -> Any?) {
    private val parts = pattern.trim('/').split('/')

    fun matchesPath(r: Req): Boolean {
        val segs = r.url.pathSegments
        if (segs.size != parts.size) return false
        val found = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) {
                val name = p.trim('{', '}')
                if (name != "key" && segs[i].toLongOrNull() == null) return false
                found[name] = segs[i]
            } else if (p != segs[i]) return false
        }
        r.params.putAll(found)
        return true
    }
}

private class Router(private val state: State, private val server: MockWebServer) : Dispatcher() {
    private val routes = ArrayList<Route>()
    private fun get(p: String, public: Boolean = false, h: State.(Req) -> Any?) { routes += Route("GET", p, public, h) }
    private fun post(p: String, public: Boolean = false, h: State.(Req) -> Any?) { routes += Route("POST", p, public, h) }

    init {
        val v2 = "/api/v2"
        post("$v2/auth/sms-code", true) { smsCode(it) }
        post("$v2/auth/sms-login", true) { smsLogin(it) }
        post("$v2/auth/password-login", true) { passwordLogin(it) }
        post("$v2/auth/logout", true) { logout(it) }
        get("$v2/auth/me") { me(it) }
        get("$v2/public/website/{key}/configs", true) { configs(it) }
        get("$v2/admin/mobile-app/public/check-update", true) { checkUpdate(it) }
        post("$v2/upload/image") { uploadImage(it) }
        post("$v2/chat/session") { chatSession(it) }
        get("$v2/chat/messages") { chatMessages(it) }
        post("$v2/chat/send") { chatSend(it) }
        get("$v2/orders") { orderList(it) }
        get("$v2/orders/{id}") { orderDetail(it) }

        val d = "$v2/driver"
        get("$d/stats") { stats(it) }
        post("$d/location") { reportLocation(it) }
        val p1 = "$d/p1"
        post("$p1/status/online") { goOnline(it) }
        post("$p1/status/offline") { goOffline(it) }
        get("$p1/status") { onlineStatus(it) }
        get("$p1/plaza") { plaza(it) }
        post("$p1/plaza/{id}/grab") { grab(it) }
        get("$p1/tasks/mine") { myTasks(it) }
        get("$p1/tasks/ongoing") { ongoing(it) }
        get("$p1/tasks/scan") { scan(it) }
        get("$p1/tasks/{id}") { taskDetail(it) }
        post("$p1/tasks/{id}/start") { start(it) }
        post("$p1/tasks/{id}/picked") { picked(it) }
        post("$p1/tasks/{id}/arrived") { arrived(it) }
        post("$p1/tasks/{id}/delivered") { delivered(it) }
        post("$p1/tasks/{id}/cod-collection/resubmit") { resubmitCod(it) }
        post("$p1/tasks/{id}/cancel") { cancel(it) }
        post("$p1/evidence/upload") { evidenceUpload(it) }

        val p2 = "$d/p2"
        get("$p2/earning/today") { earningToday(it) }
        get("$p2/earning/week") { earningWeek(it) }
        get("$p2/earning/month") { earningMonth(it) }
        get("$p2/earning/list") { earningList(it) }
        get("$p2/earning/withdrawable") { withdrawable(it) }
        post("$p2/earning/withdraw") { withdraw(it) }
        get("$p2/earning/withdraw/request/{key}") { withdrawalByRequest(it) }
        get("$p2/earning/withdrawals") { withdrawalList(it) }
        get("$p2/ratings") { ratingList(it) }
        get("$p2/ratings/summary") { ratingSummary(it) }
        post("$p2/ratings/{id}/reply") { replyRating(it) }
        get("$p2/messages") { messageList(it) }
        post("$p2/messages/read-all") { markAllRead(it) }
        post("$p2/messages/{id}/read") { markRead(it) }
        get("$p2/tasks/history") { history(it) }
        get("$p2/tasks/history/page") { historyPage(it) }
        get("$p2/preference") { preference(it) }
        post("$p2/preference") { savePreference(it) }

        val p3 = "$d/p3"
        get("$p3/level/my") { levelMy(it) }
        get("$p3/level/all") { levelAll(it) }
        post("$p3/level/check-upgrade") { checkUpgrade(it) }
        get("$p3/training/courses") { courseList(it) }
        post("$p3/training/{courseId}/start") { startCourse(it) }
        post("$p3/training/{courseId}/submit") { submitExam(it) }
        get("$p3/heatmap") { heatmap(it) }
        get("$p3/route/multi-suggest") { routeSuggest(it) }

        val s = "$d/service"
        get("$s/plaza") { servicePlaza(it) }
        get("$s/ongoing") { serviceOngoing(it) }
        post("$s/{id}/grab") { serviceGrab(it) }
        post("$s/{id}/quote") { serviceQuote(it) }
        post("$s/{id}/depart") { serviceDepart(it) }
        post("$s/{id}/arrive") { serviceArrive(it) }
        post("$s/{id}/start") { serviceStart(it) }
        post("$s/{id}/finish") { serviceFinish(it) }
        post("$s/{id}/collect") { serviceCollect(it) }
        post("$s/{id}/complete") { serviceComplete(it) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request it served; drop them so a long run does not fill memory.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val r = Req(request)
        if (r.path == "/ws/chat") return socket(r)
        val reply = synchronized(state.lock) {
            try {
                handle(r)
            } catch (e: ApiError) {
                errorReply(e)
            } catch (e: Exception) {
                e.printStackTrace()
                jsonReply(500, mapOf("success" to false, "error" to "服务器内部错误: ${e.message}"))
            }
        }
        System.err.println("${r.method} ${r.url.encodedPath}${r.url.encodedQuery?.let { "?$it" } ?: ""} -> ${reply.status}")
        return MockResponse().setResponseCode(reply.status).setHeader("Content-Type", reply.contentType).setBody(Buffer().write(reply.body))
    }

    private fun handle(r: Req): Reply {
        if (r.path == "/__stub/reset" && r.method == "POST") { state.load(); return ok(mapOf("reset" to true)) }
        if (r.method == "GET") state.files[r.path]?.let { (type, bytes) -> return Reply(200, bytes, type) }
        val candidates = routes.filter { it.matchesPath(r) }
        val route = candidates.firstOrNull { it.method == r.method }
            ?: if (candidates.isEmpty()) notFound("接口不存在: ${r.path}") else throw ApiError(405, "不支持的请求方法")
        r.params.clear(); route.matchesPath(r)
        if (!route.public) state.authenticate(r)?.let { throw it }
        val result = state.(route.handle)(r)
        return result as? Reply ?: ok(result)
    }

    /** The chat socket needs a valid driver bearer token; otherwise the handshake gets 401. */
    private fun socket(r: Req): MockResponse {
        val error = synchronized(state.lock) { state.authenticate(r) }
            ?: if (r.role != "driver") ApiError(403, "非配送员账号") else null
        System.err.println("GET /ws/chat -> ${error?.status ?: "101 (driver ${r.uid})"}")
        if (error != null) {
            return MockResponse().setResponseCode(error.status).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(outGson.toJson(mapOf("success" to false, "error" to error.message)))
        }
        return MockResponse().withWebSocketUpgrade(ChatSocket(r.uid, state))
    }
}
