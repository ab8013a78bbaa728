// Stand-in for the app's real backend, used by runs and tests only (never shipped with the app).
// The records the in-memory server keeps, how they are built from seed.json, and shared helpers.
package com.syrania.youxiaojiang.driver.stub

import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
fun LocalDateTime.text(): String = truncatedTo(ChronoUnit.SECONDS).format(TIME)
fun parseTime(s: String?): LocalDateTime? = s?.let { runCatching { LocalDateTime.parse(it.trim().replace(' ', 'T')) }.getOrNull() }
fun money(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_UP)
fun round2(d: Double) = Math.round(d * 100) / 100.0

fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}

class Account(
    var uid: Long = 0, var workNo: String = "", var phone: String = "", @Hidden var password: String = "",
    var name: String = "", var nickname: String? = null, var avatar: String? = null, var role: String = "driver",
    var reviewStatus: String = "approved", var level: Int = 1, var serviceArea: String? = null,
    var withdrawableBalance: BigDecimal = BigDecimal.ZERO, var minWithdrawAmount: BigDecimal = BigDecimal.TEN,
    @Hidden var startLat: Double? = null, @Hidden var startLng: Double? = null,
)

/** Field names and types follow the app's DeliveryTask. Plaza tasks have status "pending" and no driver. */
class Task(
    var id: Long = 0, var orderId: Long? = null, var orderNo: String? = null, var status: String = "pending",
    var driverId: Long? = null,
    var pickupAddress: String? = null, var pickupLat: Double? = null, var pickupLng: Double? = null,
    var deliveryAddress: String? = null, var deliveryLat: Double? = null, var deliveryLng: Double? = null,
    var distanceKm: Double? = null, var customerName: String? = null, var customerPhone: String? = null,
    var goodsDesc: String? = null, var goodsWeight: Double? = null, var goodsValue: BigDecimal? = null,
    var estimatedReward: BigDecimal? = null, var finalReward: BigDecimal? = null,
    var acceptedAt: String? = null, var startedAt: String? = null, var pickedAt: String? = null,
    var arrivedAt: String? = null, var deliveredAt: String? = null, var canceledAt: String? = null,
    var customerSignature: String? = null, var remark: String? = null, var createTime: String? = null,
    var codFlag: Boolean? = false, var codAmount: BigDecimal? = null, var codCollectionStatus: String? = null,
    var codReportId: Long? = null, var codReportRevision: Int? = null, var codReportedAmount: BigDecimal? = null,
    var codReportedAt: String? = null, var codVerifiedAmount: BigDecimal? = null, var codVerifiedAt: String? = null,
    var codRejectedAt: String? = null, var codRejectionReason: String? = null,
    @Hidden var parcelCode: String? = null, @Hidden var area: String? = null, @Hidden var minutesAgo: Long = 30,
    @Hidden var started: Boolean = false, @Hidden var codCollectionReference: String? = null,
    @Hidden var evidences: MutableList<Evidence> = mutableListOf(),
)

class Evidence(
    var id: Long = 0, var taskId: Long = 0, var type: String = "", var imageUrl: String? = null,
    var lat: Double? = null, var lng: Double? = null, var uploadAt: String? = null, var remark: String? = null,
)

class ServiceOrder(
    var id: Long = 0, var orderNo: String = "", var brand: String = "yxj", var title: String = "",
    var serviceType: String = "", var skills: String = "", var customerName: String? = null,
    var customerPhone: String? = null, var address: String? = null, var lat: Double? = null, var lng: Double? = null,
    var appointmentStart: String? = null, var appointmentEnd: String? = null, var status: String = "pending",
    var driverId: Long? = null, var payMethod: String = "online", var totalAmount: BigDecimal? = null,
    var driverReward: BigDecimal? = null, var quoteAmount: BigDecimal? = null, var surveyReport: String? = null,
    var acceptedAt: String? = null, var departedAt: String? = null, var arrivedAt: String? = null,
    var arriveLat: Double? = null, var arriveLng: Double? = null, var quotedAt: String? = null,
    var startedAt: String? = null, var finishedAt: String? = null, var completedAt: String? = null,
    var photosBefore: String? = null, var photosAfter: String? = null, var partsAmount: BigDecimal? = null,
    var laborAmount: BigDecimal? = null, var codStage: String? = null, var codCollected: Boolean = false,
    var codReportedAmount: BigDecimal? = null, var codReportedAt: String? = null,
    var collectionReference: String? = null, var remark: String? = null, var createTime: String? = null,
    @Hidden var acceptanceCode: String? = null, @Hidden var appointmentStartMinutes: Long = -30,
    @Hidden var appointmentHours: Long = 3, @Hidden var minutesAgo: Long = 120,
)

class ShopOrder(
    var id: Long = 0, var orderNo: String = "", var status: String = "", var statusText: String? = null,
    var totalAmount: BigDecimal? = null, var payAmount: BigDecimal? = null, var itemsCount: Int? = null,
    var itemsTitle: String? = null, var receiverName: String? = null, var receiverPhone: String? = null,
    var province: String? = null, var city: String? = null, var district: String? = null, var address: String? = null,
    var remark: String? = null, var createdAt: String? = null, var paidAt: String? = null, var shippedAt: String? = null,
    var pickedAt: String? = null, var deliveredAt: String? = null, var driverId: Long? = null,
    var expressNo: String? = null, @Hidden var minutesAgo: Long = 600,
)

class Level(
    var id: Long? = null, var level: Int = 1, var name: String = "", var iconColor: String? = null,
    var minTaskCount: Int? = null, var minAvgRating: BigDecimal? = null, var minCompletionRate: BigDecimal? = null,
    var description: String? = null,
)

class Question(var q: String = "", var options: List<String> = emptyList(), var answer: Int = 0)

class Course(
    var id: Long = 0, var code: String? = null, var title: String = "", var description: String? = null,
    var category: String = "", var videoUrl: String? = null, var durationSec: Int? = null,
    var contentText: String? = null, var questionsJson: String? = null, var passScore: Int? = 60,
    var isMandatory: Boolean? = false, var sortOrder: Int? = 0, @Hidden var questions: List<Question> = emptyList(),
)

class Progress(
    var id: Long? = null, var courseId: Long = 0, var status: String = "learning", var watchedSec: Int? = 0,
    var examScore: Int? = null, var examAttempts: Int? = 0, var passedAt: String? = null,
    var certificateUrl: String? = null, @Hidden var uid: Long = 0,
)

class Earning(
    var id: Long = 0, var driverId: Long = 0, var taskId: Long? = null, var type: String = "delivery",
    var amount: BigDecimal = BigDecimal.ZERO, var description: String? = null, var status: String = "settled",
    var settledAt: String? = null, var withdrawnAt: String? = null, var earnDate: String? = null,
    var createTime: String? = null, @Hidden var daysAgo: Long = 0,
)

class Withdrawal(
    var withdrawalNo: String = "", var clientRequestId: String? = null, var amount: BigDecimal = BigDecimal.ZERO,
    var status: String = "pending_review", var paymentStatus: String? = "unpaid", var paymentMethod: String? = null,
    var bankName: String? = null, var accountName: String? = null, var accountNoMasked: String? = null,
    var createTime: String? = null, @Hidden var uid: Long = 0, @Hidden var remainingBalance: BigDecimal = BigDecimal.ZERO,
)

class Rating(
    var id: Long = 0, var ratingId: Long = 0, var driverId: Long = 0, var taskId: Long? = null, var rating: Int = 5,
    var customerName: String? = null, var comment: String? = null, var tags: String? = null,
    var reply: String? = null, var hasReply: Boolean = false, var replyTime: String? = null,
    var createTime: String? = null, @Hidden var minutesAgo: Long = 600,
)

class Message(
    var id: Long = 0, var driverId: Long = 0, var type: String = "system", var title: String = "",
    var body: String? = null, var refId: Long? = null, var refType: String? = null, var icon: String? = null,
    var isRead: Boolean = false, var createTime: String? = null, var readTime: String? = null,
    @Hidden var minutesAgo: Long = 60,
)

class ChatMessage(
    var id: Long = 0, var sessionId: Long = 0, var content: String = "", var fromRole: String = "driver",
    var createTime: String = "", var msgType: String = "text", var clientRequestId: String? = null,
)

class AppVersion(
    var appKey: String = "", var versionCode: Int = 0, var versionName: String = "", var changelog: String = "",
    var forceUpdate: Boolean = false, var fileName: String = "",
)

class Pref(var maxDistanceKm: Int = 10, var notifySoundEnabled: Boolean = true, var notifyVibrateEnabled: Boolean = true)

class HistorySeed(
    var driverUid: Long = 0, var firstId: Long = 5001, var currentMonth: Int = 0, var previousMonth: Int = 0,
    var canceledEvery: Int = 12, var pickupAddresses: List<String> = emptyList(),
    var deliveryAddresses: List<String> = emptyList(), var customers: List<String> = emptyList(),
)

class Seed(
    var publicBaseUrl: String = "https://api.courierhub.example/", var jwtSecret: String = "",
    var cityLat: Double = 31.2304, var cityLng: Double = 121.4737,
    var accounts: List<Account> = emptyList(), var deliveryTasks: List<Task> = emptyList(),
    var history: HistorySeed = HistorySeed(), var serviceOrders: List<ServiceOrder> = emptyList(),
    var shopOrders: List<ShopOrder> = emptyList(), var levels: List<Level> = emptyList(),
    var courses: List<Course> = emptyList(), var trainingProgress: List<Progress> = emptyList(),
    var earnings: List<Earning> = emptyList(), var ratings: List<Rating> = emptyList(),
    var messages: List<Message> = emptyList(), var websiteConfigs: Map<String, Map<String, String>> = emptyMap(),
    var appVersions: List<AppVersion> = emptyList(),
)

class OnlineState(var isOnline: Boolean = false, var lat: Double? = null, var lng: Double? = null,
                  var accuracy: Double? = null, var preferredDistanceKm: Int = 10, var lastUpdate: String? = null)

class Receipt(val token: String, val url: String, val uid: Long, val type: String?, val taskId: Long?)

/** Everything the server knows. All access goes through [lock]; [load] rebuilds it from the seed file. */
class State(private val seedPath: String) {
    val lock = Any()
    lateinit var seed: Seed
    val accounts = LinkedHashMap<Long, Account>()
    val tasks = LinkedHashMap<Long, Task>()
    val canceled = ArrayList<Task>()              // the driver's view of tasks he canceled (they went back to the plaza)
    val services = LinkedHashMap<Long, ServiceOrder>()
    val shopOrders = LinkedHashMap<Long, ShopOrder>()
    val levels = ArrayList<Level>()
    val courses = LinkedHashMap<Long, Course>()
    val progress = ArrayList<Progress>()
    val earnings = ArrayList<Earning>()
    val withdrawals = ArrayList<Withdrawal>()
    val ratings = ArrayList<Rating>()
    val messages = ArrayList<Message>()
    val chatSessions = HashMap<Long, Long>()      // uid -> session id
    val chat = ArrayList<ChatMessage>()
    val online = HashMap<Long, OnlineState>()
    val locations = ArrayList<Map<String, Any?>>()
    val prefs = HashMap<Long, Pref>()
    val files = HashMap<String, Pair<String, ByteArray>>()   // path -> (content type, bytes)
    val receipts = HashMap<String, Receipt>()
    val revoked = HashSet<String>()
    val smsCodes = HashMap<String, String>()
    val actionResults = HashMap<String, Reply>()
    val withdrawReplies = HashMap<String, Withdrawal>()
    val sockets = CopyOnWriteArrayList<ChatSocket>()   // kept across resets
    private var seq = 900000L
    val random = Random()

    fun nextId() = ++seq
    val base get() = seed.publicBaseUrl
    fun now(): String = LocalDateTime.now().text()

    fun load() = synchronized(lock) {
        val s = seedGson.fromJson(File(seedPath).readText(), Seed::class.java)
        seed = s
        listOf(accounts, tasks, services, shopOrders, courses, chatSessions, online, prefs, files, receipts, smsCodes,
            actionResults, withdrawReplies).forEach { it.clear() }
        listOf(canceled, levels, progress, earnings, withdrawals, ratings, messages, chat, locations).forEach { it.clear() }
        revoked.clear()
        seq = 900000L
        val now = LocalDateTime.now()
        s.accounts.forEach { a ->
            accounts[a.uid] = a
            online[a.uid] = OnlineState(lat = a.startLat, lng = a.startLng, lastUpdate = now.text())
            prefs[a.uid] = Pref()
        }
        val photo = placeholderJpeg()
        fun seedPhoto(url: String) { if (url.startsWith(base)) files["/" + url.removePrefix(base)] = "image/jpeg" to photo }
        s.deliveryTasks.forEach { t ->
            fillTaskTimes(t, now)
            tasks[t.id] = t
            if (t.pickedAt != null) t.evidences += Evidence(nextId(), t.id, "pickup", base + "uploads/seed/${t.id}-pickup.jpg", t.pickupLat, t.pickupLng, t.pickedAt)
            if (t.deliveredAt != null) t.evidences += Evidence(nextId(), t.id, "delivery", base + "uploads/seed/${t.id}-delivery.jpg", t.deliveryLat, t.deliveryLng, t.deliveredAt)
            t.evidences.forEach { seedPhoto(it.imageUrl!!) }
        }
        generateHistory(s.history, now)
        s.serviceOrders.forEach { o ->
            val start = now.plusMinutes(o.appointmentStartMinutes).withSecond(0).withNano(0)
            o.appointmentStart = start.toString()
            o.appointmentEnd = start.plusHours(o.appointmentHours).toString()
            o.createTime = now.minusMinutes(o.minutesAgo).text()
            if (o.driverId != null) o.acceptedAt = now.minusMinutes(o.minutesAgo / 2).text()
            if (o.status in listOf("on_the_way", "arrived", "quoted", "in_service", "finished")) o.departedAt = now.minusMinutes(40).text()
            if (o.status in listOf("arrived", "quoted", "in_service", "finished")) o.arrivedAt = now.minusMinutes(20).text()
            if (o.status == "finished") o.finishedAt = now.minusMinutes(5).text()
            listOfNotNull(o.photosBefore, o.photosAfter).forEach { json -> seedGson.fromJson(json, Array<String>::class.java).forEach(::seedPhoto) }
            services[o.id] = o
        }
        s.shopOrders.forEach { o -> o.createdAt = o.createdAt ?: now.minusMinutes(o.minutesAgo).text(); shopOrders[o.id] = o }
        levels += s.levels.sortedBy { it.level }
        s.courses.forEach { c ->
            if (c.questions.isNotEmpty()) c.questionsJson = outGson.toJson(c.questions)
            courses[c.id] = c
            c.videoUrl?.takeIf { it.startsWith(base) }?.let { files["/" + it.removePrefix(base)] = "video/mp4" to "stand-in video ${c.code}".toByteArray() }
        }
        s.trainingProgress.forEach { p -> p.id = p.id ?: nextId(); progress += p }
        s.earnings.forEach { e ->
            val day = now.toLocalDate().minusDays(e.daysAgo)
            e.id = if (e.id == 0L) nextId() else e.id
            e.earnDate = day.toString(); e.createTime = day.atTime(now.toLocalTime().minusMinutes(5)).text()
            if (e.status == "settled") e.settledAt = e.createTime
            earnings += e
        }
        s.ratings.forEach { r -> r.ratingId = r.id; r.hasReply = !r.reply.isNullOrBlank(); r.createTime = now.minusMinutes(r.minutesAgo).text(); ratings += r }
        s.messages.forEach { m -> m.createTime = now.minusMinutes(m.minutesAgo).text(); if (m.isRead) m.readTime = m.createTime; messages += m }
        s.appVersions.forEach { v -> files["/downloads/${v.fileName}"] = "application/vnd.android.package-archive" to apkBytes(v) }
        System.err.println("STUB SEED loaded from $seedPath: ${tasks.size} delivery tasks, ${services.size} service orders")
    }

    private fun fillTaskTimes(t: Task, now: LocalDateTime) {
        val created = now.minusMinutes(t.minutesAgo)
        t.createTime = created.text()
        if (t.driverId == null) return
        val steps = listOf("accepted", "picked", "arrived", "delivered")
        val reached = steps.indexOf(t.status)
        t.acceptedAt = created.plusMinutes(2).text()
        if (t.started || reached >= 1) t.startedAt = created.plusMinutes(4).text()
        if (reached >= 1) t.pickedAt = created.plusMinutes(15).text()
        if (reached >= 2) t.arrivedAt = created.plusMinutes(35).text()
        if (reached >= 3) { t.deliveredAt = created.plusMinutes(40).text(); t.finalReward = t.finalReward ?: t.estimatedReward }
        if (t.codReportRevision != null) t.codReportedAt = t.deliveredAt
        if (t.codCollectionStatus == "rejected") t.codRejectedAt = created.plusMinutes(90).text()
    }

    /** Delivered (and a few canceled) tasks of the driver spread over this month and the last, with earning rows. */
    private fun generateHistory(h: HistorySeed, now: LocalDateTime) {
        if (h.driverUid == 0L) return
        val rnd = Random(42)
        val thisMonth = YearMonth.from(now)
        val spans = listOf(
            Triple(thisMonth.minusMonths(1).atDay(1).atStartOfDay(), thisMonth.atDay(1).atStartOfDay(), h.previousMonth),
            Triple(thisMonth.atDay(1).atStartOfDay(), now.minusMinutes(10), h.currentMonth),
        )
        var id = h.firstId
        for ((from, to, count) in spans) {
            val stepSec = ChronoUnit.SECONDS.between(from, to) / (count + 1)
            for (i in 1..count) {
                val done = from.plusSeconds(stepSec * i)
                val reward = money(BigDecimal("6.00").add(BigDecimal((id % 5) * 1.5)))
                val t = Task(
                    id = id, orderId = id + 3000, orderNo = "YXJ%s%04d".format(done.format(DateTimeFormatter.BASIC_ISO_DATE), id % 10000),
                    status = "delivered", driverId = h.driverUid,
                    pickupAddress = h.pickupAddresses[(id % h.pickupAddresses.size).toInt()],
                    deliveryAddress = h.deliveryAddresses[(id % h.deliveryAddresses.size).toInt()],
                    pickupLat = seed.cityLat + rnd.nextDouble() * 0.06 - 0.03, pickupLng = seed.cityLng + rnd.nextDouble() * 0.06 - 0.03,
                    deliveryLat = seed.cityLat + rnd.nextDouble() * 0.06 - 0.03, deliveryLng = seed.cityLng + rnd.nextDouble() * 0.06 - 0.03,
                    customerName = h.customers[(id % h.customers.size).toInt()], customerPhone = "1390000%04d".format(id % 10000),
                    goodsDesc = "日用品", goodsWeight = 1.0 + id % 4, estimatedReward = reward, codFlag = false,
                    createTime = done.minusMinutes(50).text(), acceptedAt = done.minusMinutes(48).text(),
                    startedAt = done.minusMinutes(45).text(), pickedAt = done.minusMinutes(30).text(),
                )
                if (h.canceledEvery > 0 && i % h.canceledEvery == 0) {
                    t.status = "canceled"; t.canceledAt = done.text(); t.startedAt = null; t.pickedAt = null; t.remark = "客户取消"
                    canceled += t
                } else {
                    t.arrivedAt = done.minusMinutes(5).text(); t.deliveredAt = done.text(); t.finalReward = reward
                    tasks[t.id] = t
                    val withdrawn = YearMonth.from(done) != thisMonth
                    earnings += Earning(
                        id = nextId(), driverId = h.driverUid, taskId = t.id, type = "delivery", amount = reward,
                        description = "配送收入 ${t.orderNo}", status = if (withdrawn) "withdrawn" else "settled",
                        settledAt = done.plusHours(1).text(), withdrawnAt = if (withdrawn) done.plusDays(3).text() else null,
                        earnDate = done.toLocalDate().toString(), createTime = done.text(),
                    )
                }
                id++
            }
        }
    }

    private fun placeholderJpeg(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { color = Color(0x4CAF50); fillRect(0, 0, 16, 16) } }, "jpg", it)
    }.toByteArray()

    private fun apkBytes(v: AppVersion) =
        ("PK\u0003\u0004 stand-in package ${v.appKey} ${v.versionName} (${v.versionCode}) served by the stub backend\n").repeat(64).toByteArray()

    // ---- shared helpers ----

    fun account(uid: Long) = accounts[uid] ?: throw ApiError(401, "账号不存在")

    fun position(uid: Long): Pair<Double, Double>? = online[uid]?.let { s -> if (s.lat != null && s.lng != null) s.lat!! to s.lng!! else null }

    fun copyOf(t: Task): Task = seedGson.fromJson(seedGson.toJson(t), Task::class.java)

    /** The DeliveryTask JSON for the app, with distanceKm from the given point to the pickup. */
    fun taskView(t: Task, from: Pair<Double, Double>? = null): JsonObject {
        val o = outGson.toJsonTree(t).asJsonObject
        if (from != null && t.pickupLat != null && t.pickupLng != null) {
            o.addProperty("distanceKm", round2(haversineKm(from.first, from.second, t.pickupLat!!, t.pickupLng!!)))
        }
        return o
    }

    fun driverTasks(uid: Long) = tasks.values.filter { it.driverId == uid }

    fun deliveredCount(uid: Long) = driverTasks(uid).count { it.status == "delivered" }

    fun avgRating(uid: Long): BigDecimal {
        val mine = ratings.filter { it.driverId == uid }
        if (mine.isEmpty()) return BigDecimal.ZERO
        return BigDecimal(mine.sumOf { it.rating }).divide(BigDecimal(mine.size), 2, RoundingMode.HALF_UP)
    }

    /** Delivered share of delivered + canceled, in percent. */
    fun completionRate(uid: Long): BigDecimal {
        val done = deliveredCount(uid)
        val total = done + canceled.count { it.driverId == uid }
        if (total == 0) return BigDecimal("100.00")
        return BigDecimal(done * 100).divide(BigDecimal(total), 2, RoundingMode.HALF_UP)
    }

    /** Whether the driver may take orders: review approved and every mandatory course passed. */
    fun dispatch(uid: Long): Triple<Boolean, String, String> {
        val a = account(uid)
        if (a.reviewStatus != "approved") return Triple(false, "pending_review", "资料审核中，审核通过后可接单")
        val missing = courses.values.filter { it.isMandatory == true }
            .filter { c -> progress.none { it.uid == uid && it.courseId == c.id && it.status == "passed" } }
        if (missing.isNotEmpty()) return Triple(false, "pending_training", "请先完成必修培训：" + missing.joinToString("、") { it.title })
        return Triple(true, "eligible", "已开通接单资格")
    }

    fun addEarning(uid: Long, taskId: Long?, type: String, amount: BigDecimal, description: String, settled: Boolean) {
        val now = now()
        earnings += Earning(
            id = nextId(), driverId = uid, taskId = taskId, type = type, amount = money(amount), description = description,
            status = if (settled) "settled" else "pending", settledAt = if (settled) now else null,
            earnDate = LocalDate.now().toString(), createTime = now,
        )
        if (settled) account(uid).withdrawableBalance = money(account(uid).withdrawableBalance.add(amount))
    }

    /** Stores a driver message and pushes it to the driver's open sockets as a `notice`. */
    fun notify(uid: Long, type: String, title: String, body: String, refId: Long? = null, refType: String? = null) {
        messages += Message(id = nextId(), driverId = uid, type = type, title = title, body = body, refId = refId,
            refType = refType, createTime = now())
        push(uid, mapOf("type" to "notice", "content" to "$title：$body", "title" to title))
    }

    fun push(uid: Long, frame: Map<String, Any?>) {
        val text = outGson.toJson(frame)
        sockets.filter { it.uid == uid }.forEach { it.send(text) }
    }

    fun checkReceipt(uid: Long, url: String?, token: String?): Receipt {
        if (url.isNullOrBlank() || token.isNullOrBlank()) bad("缺少凭证照片或上传回执")
        val r = receipts[token.trim()] ?: bad("上传回执已过期，请重新上传照片")
        if (r.uid != uid || r.url != url.trim()) bad("上传回执与照片不匹配")
        return r
    }
}
