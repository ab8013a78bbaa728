// Stand-in for the app's real backend, used by runs and tests only (never shipped with the app).
// Accounts and tokens, online status and locations, the delivery task life cycle, uploads,
// scan lookup, driver stats, heatmap and route suggestions.
package com.syrania.youxiaojiang.driver.stub

import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.ceil

// ---------- auth ----------

private fun State.findAccount(r: Req): Account? {
    val workNo = r.str("workNo")?.trim().orEmpty()
    val phone = r.str("phone")?.trim().orEmpty()
    // A blank work number signs in by phone alone.
    return accounts.values.firstOrNull { it.phone == phone && (workNo.isEmpty() || it.workNo.equals(workNo, ignoreCase = true)) }
}

private fun State.loginResponse(a: Account): Map<String, Any?> = mapOf(
    "token" to Jwt.issue(seed.jwtSecret, a.uid, a.role, a.workNo), "uid" to a.uid, "role" to a.role,
    "workNo" to a.workNo, "phone" to a.phone, "name" to a.name, "nickname" to a.nickname, "avatar" to a.avatar,
)

/** Flat `{code:0,sent:true,tip}` (no data key), so the app sees code and sent after unwrapping. */
fun State.smsCode(r: Req): Reply {
    val a = findAccount(r) ?: bad("工号与手机号不匹配")
    val code = "%06d".format(random.nextInt(1_000_000))
    smsCodes[a.phone] = code
    println("SMS CODE phone=${a.phone} workNo=${a.workNo} code=$code")
    System.out.flush()
    return jsonReply(200, mapOf("code" to 0, "sent" to true, "tip" to "验证码已发送至 ${a.phone.take(3)}****${a.phone.takeLast(4)}"))
}

fun State.smsLogin(r: Req): Any {
    val a = findAccount(r) ?: return mapOf("error" to "工号与手机号不匹配")
    val code = r.str("code")?.trim()
    if (code.isNullOrEmpty() || smsCodes[a.phone] != code) return mapOf("error" to "验证码错误或已过期")
    smsCodes.remove(a.phone)
    return loginResponse(a)
}

fun State.passwordLogin(r: Req): Any {
    val a = findAccount(r)
    if (a == null || a.password != r.str("password")) return mapOf("error" to "账号或密码错误")
    return loginResponse(a)
}

/** Revokes the token named in this request's Authorization header; a stale token is not an error. */
fun State.logout(r: Req): Any {
    val token = r.header("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
    val jti = Jwt.verify(seed.jwtSecret, token)?.str("jti") ?: return mapOf("revoked" to false)
    return mapOf("revoked" to revoked.add(jti))
}

/** Sets r.uid/r.role from the bearer token; null when the request may go on, else the failure. */
fun State.authenticate(r: Req): ApiError? {
    val token = r.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        ?: return ApiError(401, "未登录")
    val payload = Jwt.verify(seed.jwtSecret, token) ?: return ApiError(401, "登录凭证无效")
    if (payload.str("jti") in revoked) return ApiError(401, "登录已失效，请重新登录")
    val uid = payload.str("sub")?.toLongOrNull() ?: return ApiError(401, "登录凭证无效")
    if (uid !in accounts) return ApiError(401, "账号不存在")
    r.uid = uid
    r.role = payload.str("role").orEmpty()
    if (r.path.startsWith("/api/v2/driver/") && r.role != "driver") return ApiError(403, "非配送员账号无权访问")
    return null
}

fun State.me(r: Req): Any {
    val a = account(r.uid)
    return mapOf("uid" to a.uid, "workNo" to a.workNo, "phone" to a.phone, "name" to a.name, "nickname" to a.nickname,
        "avatar" to a.avatar, "role" to a.role, "level" to a.level, "serviceArea" to a.serviceArea)
}

// ---------- online status and locations ----------

private fun State.statusView(uid: Long): Map<String, Any?> {
    val s = online.getValue(uid)
    val (eligible, status, text) = dispatch(uid)
    return mapOf(
        "id" to uid, "driverId" to uid, "isOnline" to s.isOnline, "currentLat" to s.lat, "currentLng" to s.lng,
        "accuracy" to s.accuracy, "preferredDistanceKm" to s.preferredDistanceKm, "serviceArea" to account(uid).serviceArea,
        "lastUpdate" to s.lastUpdate, "dispatchEligible" to eligible, "dispatchStatus" to status, "dispatchStatusText" to text,
    )
}

fun State.goOnline(r: Req): Any {
    val lat = r.dbl("currentLat") ?: r.dbl("lat") ?: bad("缺少当前位置")
    val lng = r.dbl("currentLng") ?: r.dbl("lng") ?: bad("缺少当前位置")
    val s = online.getValue(r.uid)
    s.isOnline = true; s.lat = lat; s.lng = lng; s.accuracy = r.dbl("accuracy"); s.lastUpdate = now()
    r.int("preferredDistanceKm")?.let { s.preferredDistanceKm = it }
    return statusView(r.uid)
}

fun State.goOffline(r: Req): Any {
    val s = online.getValue(r.uid)
    s.isOnline = false; s.lastUpdate = now()
    return statusView(r.uid)
}

fun State.onlineStatus(r: Req): Any = statusView(r.uid)

fun State.reportLocation(r: Req): Any {
    val lat = r.dbl("lat") ?: bad("缺少纬度")
    val lng = r.dbl("lng") ?: bad("缺少经度")
    val keys = listOf("accuracy", "capturedAt", "timestamp", "speed", "bearing", "altitude")
    locations += mapOf("uid" to r.uid, "lat" to lat, "lng" to lng, "mockLocation" to r.bool("mockLocation"), "receivedAt" to now()) +
        keys.associateWith { r.dec(it) }
    if (locations.size > 5000) locations.removeAt(0)
    online.getValue(r.uid).apply { this.lat = lat; this.lng = lng; lastUpdate = now() }
    return mapOf("accepted" to true, "points" to locations.count { it["uid"] == r.uid })
}

// ---------- delivery tasks ----------

/** Replays the stored answer for a request id already applied to this action, else applies it once. */
fun State.once(r: Req, action: String, id: Long, block: () -> Any?): Reply {
    val requestId = r.header("X-Request-Id")?.trim()?.takeIf { it.isNotEmpty() } ?: r.str("requestId")?.trim()?.takeIf { it.isNotEmpty() }
        ?: bad("缺少请求编号 X-Request-Id")
    val key = "${r.uid}:$action:$id:$requestId"
    actionResults[key]?.let { return it }
    return ok(block()).also { actionResults[key] = it }
}

private fun State.ownTask(r: Req): Task = tasks[r.id()]?.takeIf { it.driverId == r.uid } ?: notFound("配送任务不存在")

fun State.plaza(r: Req): Any {
    val maxKm = r.qInt("maxDistanceKm") ?: 10
    val from = position(r.uid)
    return tasks.values.filter { it.status == "pending" && it.driverId == null }
        .map { it to if (from != null && it.pickupLat != null && it.pickupLng != null) haversineKm(from.first, from.second, it.pickupLat!!, it.pickupLng!!) else null }
        .filter { (_, d) -> d == null || d <= maxKm }
        .sortedWith(compareBy({ it.second ?: 0.0 }, { it.first.id }))
        .map { taskView(it.first, from) }
}

fun State.grab(r: Req): Reply = once(r, "grab", r.id()) {
    val t = tasks[r.id()] ?: notFound("配送任务不存在")
    if (t.status != "pending" || t.driverId != null) conflict("该订单已被抢走")
    val (eligible, _, text) = dispatch(r.uid)
    if (!eligible) bad(text)
    if (!online.getValue(r.uid).isOnline) bad("请先上班再抢单")
    t.driverId = r.uid; t.status = "accepted"; t.acceptedAt = now()
    canceled.removeIf { it.id == t.id && it.driverId == r.uid }
    push(r.uid, mapOf("type" to "order-assigned", "id" to t.id.toString(), "orderNo" to t.orderNo))
    taskView(t, position(r.uid))
}

fun State.myTasks(r: Req): Any {
    val mine = driverTasks(r.uid)
    val list = when (r.q("tab")) {
        "pending" -> mine.filter { it.status == "accepted" && it.startedAt == null }
        "ongoing" -> mine.filter { (it.status == "accepted" && it.startedAt != null) || it.status == "picked" || it.status == "arrived" }
        "delivered" -> mine.filter { it.status == "delivered" }
        "all", null -> mine + canceled.filter { it.driverId == r.uid }
        else -> bad("未知的任务分类")
    }
    return list.sortedByDescending { it.canceledAt ?: it.deliveredAt ?: it.acceptedAt ?: it.createTime }.map { taskView(it) }
}

fun State.ongoing(r: Req): Any =
    driverTasks(r.uid).filter { it.status in listOf("accepted", "picked", "arrived") }.sortedBy { it.acceptedAt }.map { taskView(it) }

fun State.scan(r: Req): Any {
    val code = r.q("code") ?: bad("缺少扫码内容")
    val t = driverTasks(r.uid).firstOrNull { it.orderNo == code || it.parcelCode == code || it.id.toString() == code }
        ?: notFound("未找到与该码对应的配送任务")
    return mapOf("taskId" to t.id, "orderId" to t.orderId, "orderNo" to t.orderNo, "status" to t.status,
        "pickupAddress" to t.pickupAddress, "deliveryAddress" to t.deliveryAddress)
}

fun State.taskDetail(r: Req): Any {
    val id = r.id()
    val t = tasks[id]?.takeIf { it.driverId == r.uid || it.status == "pending" }
        ?: canceled.lastOrNull { it.id == id && it.driverId == r.uid } ?: notFound("配送任务不存在")
    val from = position(r.uid)
    fun dist(lat: Double?, lng: Double?) = if (from != null && lat != null && lng != null) round2(haversineKm(from.first, from.second, lat, lng)) else null
    return mapOf("task" to taskView(t, from), "evidences" to t.evidences,
        "distanceFromPickup" to dist(t.pickupLat, t.pickupLng), "distanceFromDelivery" to dist(t.deliveryLat, t.deliveryLng))
}

fun State.start(r: Req): Reply = once(r, "start", r.id()) {
    val t = ownTask(r)
    if (t.status != "accepted" || t.startedAt != null) conflict("当前状态不能出发")
    t.startedAt = now()
    taskView(t)
}

private fun State.addEvidence(r: Req, t: Task, type: String, url: String): Evidence =
    Evidence(nextId(), t.id, type, url, r.dbl("lat"), r.dbl("lng"), now(), r.str("remark")?.ifBlank { null }).also { t.evidences += it }

fun State.picked(r: Req): Reply = once(r, "picked", r.id()) {
    val t = ownTask(r)
    if (t.status != "accepted" || t.startedAt == null) conflict("当前状态不能确认取货")
    val url = r.str("evidenceUrl")
    checkReceipt(r.uid, url, r.str("uploadReceiptToken"))
    t.status = "picked"; t.pickedAt = now()
    addEvidence(r, t, "pickup", url!!.trim())
    taskView(t)
}

fun State.arrived(r: Req): Reply = once(r, "arrived", r.id()) {
    val t = ownTask(r)
    if (t.status != "picked") conflict("当前状态不能确认到达")
    t.status = "arrived"; t.arrivedAt = now()
    taskView(t)
}

private fun State.codAmountOf(r: Req, t: Task): BigDecimal {
    val amount = r.dec("codReceivedAmount") ?: bad("请填写实收金额")
    if (amount.signum() <= 0 || amount.scale() > 2) bad("实收金额格式不正确")
    if (amount.compareTo(t.codAmount ?: BigDecimal.ZERO) != 0) bad("实收金额与应收金额不一致")
    return money(amount)
}

fun State.delivered(r: Req): Reply = once(r, "delivered", r.id()) {
    val t = ownTask(r)
    if (t.status != "arrived") conflict("当前状态不能确认送达")
    val url = r.str("evidenceUrl")
    checkReceipt(r.uid, url, r.str("uploadReceiptToken"))
    val cod = t.codFlag == true
    if (cod) {
        if (r.bool("codCollected") != true) bad("货到付款订单须确认已收款")
        t.codReportedAmount = codAmountOf(r, t)
        t.codCollectionReference = r.str("codCollectionReference")
        t.codCollectionStatus = "reported"; t.codReportId = t.codReportId ?: nextId()
        t.codReportRevision = (t.codReportRevision ?: 0) + 1; t.codReportedAt = now()
    }
    t.status = "delivered"; t.deliveredAt = now(); t.finalReward = t.estimatedReward
    addEvidence(r, t, "delivery", url!!.trim())
    t.finalReward?.let { addEarning(r.uid, t.id, "delivery", it, "配送收入 ${t.orderNo}", settled = !cod) }
    taskView(t)
}

fun State.resubmitCod(r: Req): Reply = once(r, "cod-resubmit", r.id()) {
    val t = ownTask(r)
    if (t.status != "delivered" || t.codFlag != true || t.codCollectionStatus != "rejected") conflict("货到付款申报已变更，请刷新后重试")
    val amount = codAmountOf(r, t)
    val reference = r.str("codCollectionReference")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("请填写收款说明")
    t.codReportedAmount = amount; t.codCollectionReference = reference
    t.codCollectionStatus = "reported"; t.codReportRevision = (t.codReportRevision ?: 0) + 1; t.codReportedAt = now()
    t.codRejectedAt = null; t.codRejectionReason = null
    taskView(t)
}

fun State.cancel(r: Req): Reply = once(r, "cancel", r.id()) {
    val t = ownTask(r)
    if (t.status != "accepted") conflict("当前状态不能取消")
    val view = copyOf(t).apply {
        status = "canceled"; canceledAt = now(); remark = r.str("reason")?.trim()?.take(200)?.ifEmpty { null } ?: "配送员主动取消"
    }
    canceled += view
    t.status = "pending"; t.driverId = null; t.acceptedAt = null; t.startedAt = null; t.evidences.clear()
    sockets.map { it.uid }.distinct().filter { it != r.uid }.forEach { push(it, mapOf("type" to "new-order", "id" to t.id.toString(), "orderNo" to t.orderNo)) }
    taskView(view)
}

/** Extra evidence for a task of the driver (EvidenceSyncWorker), idempotent on requestId. */
fun State.evidenceUpload(r: Req): Reply {
    val taskId = r.dec("taskId")?.toLong() ?: bad("缺少任务编号")
    r.params["id"] = taskId.toString()
    return once(r, "evidence", taskId) {
        val t = ownTask(r)
        val url = r.str("evidenceUrl") ?: r.str("imageUrl")
        checkReceipt(r.uid, url, r.str("uploadReceiptToken"))
        addEvidence(r, t, r.str("type")?.ifBlank { null } ?: "other", url!!.trim())
    }
}

fun State.uploadImage(r: Req): Any {
    val parts = multipart(r)
    val file = parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: bad("缺少图片文件")
    if (file.bytes.size > 10 * 1024 * 1024) bad("图片不能超过 10MB")
    val type = parts["type"]?.text?.ifEmpty { null } ?: bad("缺少图片类型")
    val path = "/uploads/${LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)}/${nextId()}.jpg"
    files[path] = (file.contentType ?: "image/jpeg") to file.bytes
    val url = base + path.drop(1)
    val token = "rcpt_" + UUID.randomUUID().toString().replace("-", "")
    receipts[token] = Receipt(token, url, r.uid, type, parts["taskId"]?.text?.toLongOrNull())
    return mapOf("url" to url, "receiptToken" to token, "type" to type, "size" to file.bytes.size)
}

// ---------- stats, heatmap, route ----------

fun State.stats(r: Req): Any {
    val today = LocalDate.now().toString()
    val mine = driverTasks(r.uid)
    val deliveredToday = mine.filter { it.deliveredAt?.startsWith(today) == true }
    val km = deliveredToday.sumOf { t ->
        if (t.pickupLat != null && t.deliveryLat != null) haversineKm(t.pickupLat!!, t.pickupLng!!, t.deliveryLat!!, t.deliveryLng!!) else 0.0
    }
    val income = earnings.filter { it.driverId == r.uid && it.earnDate == today }.sumOf { it.amount }
    return mapOf("today" to mapOf("orderCount" to mine.count { it.acceptedAt?.startsWith(today) == true },
        "deliveredCount" to deliveredToday.size, "mileageKm" to round2(km), "income" to income.toDouble()))
}

/** Open plaza tasks grouped by pickup into cells of 0.02 degrees. */
fun State.heatmap(r: Req): Any =
    tasks.values.filter { it.status == "pending" && it.pickupLat != null && it.pickupLng != null }
        .groupBy { Math.floorDiv((it.pickupLat!! * 50).toLong(), 1L) to Math.floorDiv((it.pickupLng!! * 50).toLong(), 1L) }
        .values.map { cell ->
            mapOf("lat" to Math.round(cell.map { it.pickupLat!! }.average() * 1e5) / 1e5,
                "lng" to Math.round(cell.map { it.pickupLng!! }.average() * 1e5) / 1e5,
                "count" to cell.size, "areaName" to cell.mapNotNull { it.area }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key)
        }.sortedByDescending { it["count"] as Int }

/** Nearest-neighbour order over the driver's active tasks: pickup before it is picked, then the drop-off. */
fun State.routeSuggest(r: Req): Any {
    fun target(t: Task) = if (t.status == "accepted") t.pickupLat to t.pickupLng else t.deliveryLat to t.deliveryLng
    val left = driverTasks(r.uid).filter { it.status in listOf("accepted", "picked", "arrived") && target(it).first != null }.toMutableList()
    var at = position(r.uid) ?: left.firstOrNull()?.let { target(it).first!! to target(it).second!! } ?: return emptyList<Any>()
    val out = ArrayList<Map<String, Any?>>()
    while (left.isNotEmpty()) {
        val next = left.minByOrNull { haversineKm(at.first, at.second, target(it).first!!, target(it).second!!) }!!
        val (lat, lng) = target(next)
        val km = haversineKm(at.first, at.second, lat!!, lng!!)
        out += mapOf("taskId" to next.id, "sequence" to out.size + 1, "estDistance" to round2(km),
            "estTimeMinute" to maxOf(1, ceil(km / 25.0 * 60).toInt()))
        at = lat to lng
        left.remove(next)
    }
    return out
}
