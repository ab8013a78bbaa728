// Stand-in for the app's real backend, used by runs and tests only (never shipped with the app).
// Service orders, shop orders, support chat (REST + socket), website configs and the update check.
package com.syrania.youxiaojiang.driver.stub

import com.google.gson.JsonParser
import java.math.BigDecimal
import java.security.MessageDigest

// ---------- service orders ----------

private fun State.ownService(r: Req): ServiceOrder =
    services[r.id()]?.takeIf { it.driverId == r.uid } ?: notFound("服务单不存在")

private fun ServiceOrder.expect(vararg statuses: String) {
    if (status !in statuses) conflict("服务单当前状态（$status）不能执行此操作")
}

fun State.servicePlaza(r: Req): Any {
    val brand = r.q("brand")
    return services.values.filter { it.status == "pending" && it.driverId == null && (brand == null || it.brand == brand) }
        .sortedBy { it.appointmentStart }
}

fun State.serviceOngoing(r: Req): Any =
    services.values.filter { it.driverId == r.uid && it.status !in listOf("completed", "canceled") }.sortedBy { it.appointmentStart }

fun State.serviceGrab(r: Req): Any {
    val o = services[r.id()] ?: notFound("服务单不存在")
    if (o.status != "pending" || o.driverId != null) conflict("该服务单已被抢走")
    val (eligible, _, text) = dispatch(r.uid)
    if (!eligible) bad(text)
    o.driverId = r.uid; o.status = "accepted"; o.acceptedAt = now()
    return o
}

fun State.serviceDepart(r: Req): Any = ownService(r).apply { expect("accepted"); status = "on_the_way"; departedAt = now() }

fun State.serviceArrive(r: Req): Any {
    val o = ownService(r)
    o.expect("on_the_way")
    o.arriveLat = r.dbl("lat") ?: bad("缺少到达位置"); o.arriveLng = r.dbl("lng") ?: bad("缺少到达位置")
    o.status = "arrived"; o.arrivedAt = now()
    return o
}

fun State.serviceQuote(r: Req): Any {
    val o = ownService(r)
    o.expect("arrived", "quoted")
    val amount = r.dec("amount")?.takeIf { it.signum() > 0 && it.scale() <= 2 } ?: bad("报价金额格式不正确")
    o.quoteAmount = money(amount); o.totalAmount = money(amount); o.surveyReport = r.str("surveyReport")
    o.status = "quoted"; o.quotedAt = now()
    return o
}

/** photos is a JSON array string of uploaded urls; the receipt must belong to one of them. */
private fun State.photos(r: Req, key: String): String {
    val raw = r.str(key) ?: bad("缺少现场照片")
    val urls = runCatching { JsonParser.parseString(raw).asJsonArray.map { it.asString } }.getOrNull()?.takeIf { it.isNotEmpty() }
        ?: bad("现场照片格式不正确")
    val receipt = receipts[r.str("uploadReceiptToken")?.trim().orEmpty()] ?: bad("上传回执已过期，请重新上传照片")
    if (receipt.uid != r.uid || receipt.url !in urls) bad("上传回执与照片不匹配")
    return raw
}

fun State.serviceStart(r: Req): Any {
    val o = ownService(r)
    o.expect("arrived", "quoted")
    o.photosBefore = photos(r, "photosBefore"); o.status = "in_service"; o.startedAt = now()
    return o
}

fun State.serviceFinish(r: Req): Any {
    val o = ownService(r)
    o.expect("in_service")
    o.photosAfter = photos(r, "photosAfter")
    val parts = money(r.dec("partsAmount") ?: BigDecimal.ZERO); val labor = money(r.dec("laborAmount") ?: BigDecimal.ZERO)
    if (parts.signum() < 0 || labor.signum() < 0) bad("费用不能为负数")
    o.partsAmount = parts; o.laborAmount = labor
    if ((parts + labor).signum() > 0) o.totalAmount = parts + labor
    o.status = "finished"; o.finishedAt = now()
    return o
}

fun State.serviceCollect(r: Req): Any {
    val o = ownService(r)
    o.expect("finished")
    if (o.payMethod != "cod") conflict("该服务单不是货到付款")
    if (o.codCollected || !(o.codStage.isNullOrBlank() || o.codStage == "pending_report")) conflict("实收已申报")
    val amount = r.dec("receivedAmount")?.takeIf { it.signum() > 0 } ?: bad("请填写实收金额")
    if (amount.compareTo(o.totalAmount ?: BigDecimal.ZERO) != 0) bad("实收金额须与应收金额一致")
    o.codStage = "driver_reported"; o.codReportedAmount = money(amount); o.codReportedAt = now()
    o.collectionReference = r.str("collectionReference")
    return o
}

fun State.serviceComplete(r: Req): Any {
    val o = ownService(r)
    o.expect("finished")
    if (o.payMethod == "cod" && (o.codStage.isNullOrBlank() || o.codStage == "pending_report")) bad("请先申报现金实收")
    val code = (r.str("acceptanceCode") ?: r.str("code") ?: r.str("verifyCode"))?.trim()
    if (o.acceptanceCode != null && code != o.acceptanceCode) bad("顾客验收码不正确")
    o.status = "completed"; o.completedAt = now()
    o.driverReward?.let { addEarning(r.uid, null, "service", it, "服务收入 ${o.orderNo}", settled = o.payMethod != "cod") }
    return o
}

// ---------- shop orders ----------

fun State.orderList(r: Req): Any {
    val status = r.q("status")
    return shopOrders.values.filter { it.driverId == r.uid && (status == null || it.status == status) }.sortedByDescending { it.createdAt }
}

/** A shop order of the driver, or the order behind one of his delivery tasks (history rows link there). */
fun State.orderDetail(r: Req): Any {
    val id = r.id()
    shopOrders[id]?.takeIf { it.driverId == r.uid }?.let { return it }
    val t = (driverTasks(r.uid) + canceled.filter { it.driverId == r.uid }).lastOrNull { it.orderId == id } ?: notFound("订单不存在")
    return mapOf(
        "id" to id, "orderNo" to t.orderNo, "status" to t.status, "statusText" to statusText(t.status),
        "totalAmount" to (t.codAmount ?: t.goodsValue ?: BigDecimal.ZERO), "payAmount" to (t.codAmount ?: t.goodsValue ?: BigDecimal.ZERO),
        "itemsCount" to 1, "itemsTitle" to t.goodsDesc, "receiverName" to t.customerName, "receiverPhone" to t.customerPhone,
        "address" to t.deliveryAddress, "remark" to t.remark, "createdAt" to t.createTime, "pickedAt" to t.pickedAt,
        "deliveredAt" to t.deliveredAt, "driverId" to t.driverId, "taskId" to t.id,
    )
}

private fun statusText(s: String) = when (s) {
    "accepted" -> "待取件"; "picked" -> "配送中"; "arrived" -> "已到达"; "delivered" -> "已送达"; "canceled" -> "已取消"; else -> s
}

// ---------- support chat ----------

private fun State.sessionOf(uid: Long): Long = chatSessions.getOrPut(uid) { nextId() }

fun State.chatSession(r: Req): Any {
    val id = sessionOf(r.uid)
    return mapOf("id" to id, "target" to (r.str("target") ?: "merchant"), "channel" to (r.str("channel") ?: "driver"), "title" to "在线客服")
}

private fun State.ownSession(r: Req, id: Long?): Long {
    if (id == null || chatSessions[r.uid] != id) notFound("会话不存在")
    return id
}

fun State.chatMessages(r: Req): Any {
    val sid = ownSession(r, r.q("sessionId")?.toLongOrNull())
    return chat.filter { it.sessionId == sid }
}

/** Stores a driver message, adds the support desk's answer and pushes that answer over the driver's sockets. */
fun State.driverSays(uid: Long, sid: Long, content: String, msgType: String, clientRequestId: String?): ChatMessage {
    val mine = ChatMessage(nextId(), sid, content, "driver", now(), msgType, clientRequestId)
    chat += mine
    val answer = ChatMessage(nextId(), sid, "已收到：$content", "merchant", now(), "text")
    chat += answer
    push(uid, mapOf("type" to "new-message", "message" to answer))
    return mine
}

fun State.chatSend(r: Req): Any {
    val sid = ownSession(r, r.dec("sessionId")?.toLong())
    val content = r.str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("消息内容不能为空")
    if (content.length > 500) bad("消息不能超过 500 字")
    val requestId = r.str("clientRequestId")?.trim()?.takeIf { it.isNotEmpty() }
    val earlier = requestId?.let { id -> chat.firstOrNull { it.sessionId == sid && it.clientRequestId == id } }
    val m = earlier ?: driverSays(r.uid, sid, content, r.str("msgType") ?: "text", requestId)
    return outGson.toJsonTree(m).asJsonObject.apply { addProperty("duplicate", earlier != null) }
}

/** Frames from the app's chat socket: ping is answered with pong, msg is stored like a sent message. */
fun State.onSocketText(socket: ChatSocket, text: String) {
    val o = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
    when (o.str("type")) {
        "ping" -> socket.send("""{"type":"pong"}""")
        "msg" -> {
            val content = (o.str("text") ?: o.str("content"))?.trim()?.takeIf { it.isNotEmpty() } ?: return
            driverSays(socket.uid, sessionOf(socket.uid), content, "text", null)
        }
    }
}

// ---------- public: website configs, update check ----------

fun State.configs(r: Req): Any = seed.websiteConfigs[r.key("key")] ?: notFound("品牌不存在")

fun State.checkUpdate(r: Req): Any {
    val appKey = r.q("appKey") ?: bad("缺少 appKey")
    val current = r.qInt("currentCode") ?: bad("缺少 currentCode")
    val newest = seed.appVersions.filter { it.appKey == appKey }.maxByOrNull { it.versionCode }
        ?: return mapOf("hasUpdate" to false, "forceUpdate" to false)
    val path = "/downloads/${newest.fileName}"
    val bytes = files[path]?.second ?: ByteArray(0)
    return mapOf(
        "hasUpdate" to (newest.versionCode > current), "forceUpdate" to (newest.forceUpdate && newest.versionCode > current),
        "version" to newest.versionName, "versionName" to newest.versionName, "versionCode" to newest.versionCode,
        "downloadUrl" to base + path.drop(1), "changelog" to newest.changelog, "fileSize" to bytes.size,
        "sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
    )
}
