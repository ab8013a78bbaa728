// Stand-in for the app's real backend, used by runs and tests only (never shipped with the app).
// Driver P2/P3 endpoints: earnings and withdrawals, ratings, messages, history pages,
// preferences, levels and training, all computed from the in-memory state.
package com.syrania.youxiaojiang.driver.stub

import com.google.gson.JsonArray
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter

// ---------- earnings ----------

private fun State.summary(uid: Long, from: LocalDate, to: LocalDate): Any {
    val rows = earnings.filter { it.driverId == uid && it.earnDate != null && LocalDate.parse(it.earnDate) in from..to }
    val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()
    return mapOf(
        "totalAmount" to money(rows.sumOf { it.amount }),
        "taskCount" to rows.mapNotNull { it.taskId }.distinct().size,
        "breakdown" to rows.groupBy { it.type }.mapValues { (_, v) -> money(v.sumOf { it.amount }) },
        "dailyTrend" to days.map { d -> mapOf("date" to d.toString(), "amount" to money(rows.filter { it.earnDate == d.toString() }.sumOf { it.amount })) },
    )
}

fun State.earningToday(r: Req): Any = LocalDate.now().let { summary(r.uid, it, it) }

fun State.earningWeek(r: Req): Any = LocalDate.now().let { summary(r.uid, it.with(DayOfWeek.MONDAY), it) }

fun State.earningMonth(r: Req): Any {
    val year = r.qInt("year"); val month = r.qInt("month")
    if ((year == null) != (month == null)) bad("年份和月份须同时提供")
    val ym = if (year != null && month != null) runCatching { YearMonth.of(year, month) }.getOrElse { bad("月份无效") } else YearMonth.now()
    val today = LocalDate.now()
    val end = if (ym == YearMonth.from(today)) today else ym.atEndOfMonth()
    return summary(r.uid, ym.atDay(1), end)
}

fun State.earningList(r: Req): Any {
    val status = r.q("status")
    val limit = (r.qInt("limit") ?: 100).coerceIn(1, 500)
    return earnings.filter { it.driverId == r.uid && (status == null || it.status == status) }
        .sortedWith(compareByDescending<Earning> { it.createTime }.thenByDescending { it.id }).take(limit)
}

fun State.withdrawable(r: Req): Any {
    val a = account(r.uid)
    return mapOf("availableBalance" to money(a.withdrawableBalance), "minWithdrawAmount" to money(a.minWithdrawAmount), "paymentMethod" to "bank_transfer")
}

private fun withdrawResp(w: Withdrawal, replay: Boolean) = mapOf(
    "withdrawalNo" to w.withdrawalNo, "clientRequestId" to w.clientRequestId, "withdrawAmount" to w.amount,
    "remainingBalance" to w.remainingBalance, "status" to w.status, "paymentStatus" to w.paymentStatus,
    "idempotentReplay" to replay, "message" to if (replay) "重复提交，已返回原提现申请" else "提现申请已提交，等待审核",
)

/** Idempotent on clientRequestId: a replay returns the first result with idempotentReplay=true. */
fun State.withdraw(r: Req): Any {
    val requestId = r.str("clientRequestId")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("缺少 clientRequestId")
    withdrawReplies["${r.uid}:$requestId"]?.let { return withdrawResp(it, true) }
    val a = account(r.uid)
    val amount = r.dec("amount") ?: bad("提现金额格式不正确")
    if (amount.signum() <= 0 || amount.scale() > 2) bad("提现金额格式不正确")
    if (amount < a.minWithdrawAmount) bad("提现金额不能低于最低提现额 ¥${money(a.minWithdrawAmount).toPlainString()}")
    if (amount > a.withdrawableBalance) bad("可提现余额不足")
    val bank = r.str("bankName")?.trim().orEmpty(); val holder = r.str("accountName")?.trim().orEmpty()
    val accountNo = r.str("accountNo")?.filter { it.isDigit() }.orEmpty()
    if (bank.isEmpty() || holder.isEmpty() || accountNo.length < 8) bad("请填写完整的收款银行信息")
    a.withdrawableBalance = money(a.withdrawableBalance - amount)
    val w = Withdrawal(
        withdrawalNo = "W" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "%04d".format(nextId() % 10000),
        clientRequestId = requestId, amount = money(amount), paymentMethod = r.str("paymentMethod") ?: "bank_transfer",
        bankName = bank, accountName = holder, accountNoMasked = "**** " + accountNo.takeLast(4), createTime = now(),
        uid = r.uid, remainingBalance = a.withdrawableBalance,
    )
    withdrawals += w
    withdrawReplies["${r.uid}:$requestId"] = w
    notify(r.uid, "earning", "提现申请已提交", "提现 ¥${w.amount.toPlainString()} 已提交，单号 ${w.withdrawalNo}", refType = "withdrawal")
    return withdrawResp(w, false)
}

fun State.withdrawalByRequest(r: Req): Any {
    val id = r.key("key")
    val w = withdrawReplies["${r.uid}:$id"] ?: return mapOf("found" to false, "clientRequestId" to id)
    return mapOf("found" to true, "clientRequestId" to id, "withdrawalNo" to w.withdrawalNo, "status" to w.status, "amount" to w.amount)
}

fun State.withdrawalList(r: Req): Any =
    withdrawals.filter { it.uid == r.uid }.sortedByDescending { it.createTime }.take((r.qInt("limit") ?: 100).coerceIn(1, 500))

// ---------- ratings ----------

fun State.ratingList(r: Req): Any = ratings.filter { it.driverId == r.uid }.sortedByDescending { it.createTime }

fun State.ratingSummary(r: Req): Any {
    val mine = ratings.filter { it.driverId == r.uid }
    val total = mine.size
    fun pct(n: Int) = if (total == 0) BigDecimal.ZERO.setScale(2) else BigDecimal(n * 100).divide(BigDecimal(total), 2, RoundingMode.HALF_UP)
    val five = mine.count { it.rating == 5 }
    val tags = mine.flatMap { it.tags.orEmpty().split(',', ';', '、').map(String::trim).filter(String::isNotEmpty) }
    return mapOf(
        "avgRating" to avgRating(r.uid), "totalRatings" to total, "fiveStarCount" to five, "fiveStarRate" to pct(five),
        "completionRate" to completionRate(r.uid), "recentTags" to tags.groupingBy { it }.eachCount(),
        "starDist" to (5 downTo 1).associate { s -> s.toString() to mapOf("count" to mine.count { it.rating == s }, "percent" to pct(mine.count { it.rating == s })) },
    )
}

fun State.replyRating(r: Req): Any {
    val rating = ratings.firstOrNull { it.id == r.id() && it.driverId == r.uid } ?: notFound("评价不存在")
    val text = (r.str("reply") ?: r.str("replyContent"))?.trim()?.takeIf { it.isNotEmpty() } ?: bad("回复内容不能为空")
    if (text.length > 200) bad("回复内容不能超过 200 字")
    rating.reply = text; rating.hasReply = true; rating.replyTime = now()
    return rating
}

// ---------- messages ----------

fun State.messageList(r: Req): Any {
    val type = r.q("type")?.takeIf { it != "all" }
    val page = (r.qInt("page") ?: 0).coerceAtLeast(0)
    val size = (r.qInt("size") ?: 20).coerceIn(1, 100)
    val rows = messages.filter { it.driverId == r.uid && (type == null || it.type == type) }
        .sortedWith(compareByDescending<Message> { it.createTime }.thenByDescending { it.id })
    return mapOf("list" to rows.drop(page * size).take(size), "total" to rows.size, "unreadCount" to rows.count { !it.isRead },
        "page" to page, "size" to size)
}

fun State.markRead(r: Req): Any {
    val m = messages.firstOrNull { it.id == r.id() && it.driverId == r.uid } ?: notFound("消息不存在")
    if (!m.isRead) { m.isRead = true; m.readTime = now() }
    return mapOf("id" to m.id, "isRead" to true, "unreadCount" to messages.count { it.driverId == r.uid && !it.isRead })
}

fun State.markAllRead(r: Req): Any {
    val unread = messages.filter { it.driverId == r.uid && !it.isRead }
    unread.forEach { it.isRead = true; it.readTime = now() }
    return mapOf("updated" to unread.size, "unreadCount" to 0)
}

// ---------- history ----------

private class HistoryRow(val task: Task, val time: LocalDateTime)

private fun State.historyRows(r: Req): Pair<YearMonth, List<HistoryRow>> {
    val year = r.qInt("year"); val month = r.qInt("month")
    val ym = if (year != null && month != null) runCatching { YearMonth.of(year, month) }.getOrElse { bad("月份无效") } else YearMonth.now()
    val status = r.q("status")?.takeIf { it != "all" }
    val rows = (driverTasks(r.uid).filter { it.status == "delivered" } + canceled.filter { it.driverId == r.uid })
        .filter { status == null || it.status == status }
        .mapNotNull { t -> parseTime(t.deliveredAt ?: t.canceledAt)?.let { HistoryRow(t, it) } }
        .filter { YearMonth.from(it.time) == ym }
        .sortedWith(compareByDescending<HistoryRow> { it.time }.thenByDescending { it.task.id })
    return ym to rows
}

private fun State.historyItem(t: Task): Map<String, Any?> {
    val e = earnings.firstOrNull { it.taskId == t.id && it.driverId == t.driverId }
    return mapOf(
        "id" to t.id, "orderId" to t.orderId, "orderNo" to t.orderNo, "customerName" to t.customerName,
        "pickupAddress" to t.pickupAddress, "deliveryAddress" to t.deliveryAddress, "status" to t.status,
        "earningStatus" to (e?.status ?: "none"), "earningAmount" to money(e?.amount ?: BigDecimal.ZERO),
        "estimatedReward" to t.estimatedReward, "finalReward" to t.finalReward, "deliveredAt" to t.deliveredAt,
        "canceledAt" to t.canceledAt, "createTime" to t.createTime,
    )
}

fun State.history(r: Req): Any = historyRows(r).second.map { historyItem(it.task) }

/** Rows at or before the snapshot (the newest row when the first page was read), continued by cursor or by page. */
fun State.historyPage(r: Req): Any {
    val (ym, all) = historyRows(r)
    val page = (r.qInt("page") ?: 0).coerceAtLeast(0)
    val size = (r.qInt("size") ?: 50).coerceIn(1, 200)
    fun token(time: String?, id: String?): Pair<LocalDateTime, Long>? {
        if (time == null && id == null) return null
        val t = parseTime(time) ?: bad("历史分页时间无效")
        return t to (id?.toLongOrNull() ?: bad("历史分页编号无效"))
    }
    fun HistoryRow.before(p: Pair<LocalDateTime, Long>) = time < p.first || (time == p.first && task.id < p.second)
    fun HistoryRow.atOrBefore(p: Pair<LocalDateTime, Long>) = before(p) || (time == p.first && task.id == p.second)
    val snapshot = token(r.q("snapshotTime"), r.q("snapshotId")) ?: all.firstOrNull()?.let { it.time to it.task.id }
    if (snapshot != null && YearMonth.from(snapshot.first) != ym) bad("历史分页快照不属于查询月份")
    val inSnapshot = if (snapshot == null) all else all.filter { it.atOrBefore(snapshot) }
    val cursor = token(r.q("cursorTime"), r.q("cursorId"))
    val rest = if (cursor != null) inSnapshot.filter { it.before(cursor) } else inSnapshot.drop(page * size)
    val rows = rest.take(size)
    val hasMore = rest.size > rows.size
    fun iso(t: LocalDateTime) = t.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    val last = rows.lastOrNull().takeIf { hasMore }
    return mapOf(
        "items" to rows.map { historyItem(it.task) }, "page" to page, "size" to size, "hasMore" to hasMore,
        "snapshotTime" to snapshot?.takeIf { rows.isNotEmpty() }?.let { iso(it.first) },
        "snapshotId" to snapshot?.takeIf { rows.isNotEmpty() }?.second?.toString(),
        "nextCursorTime" to last?.let { iso(it.time) }, "nextCursorId" to last?.task?.id?.toString(),
    )
}

// ---------- preferences ----------

fun State.preference(r: Req): Any = prefs.getValue(r.uid)

fun State.savePreference(r: Req): Any {
    val p = prefs.getValue(r.uid)
    val km = r.int("maxDistanceKm") ?: p.maxDistanceKm
    if (km !in 1..50) bad("接单距离须在 1-50 公里之间")
    p.maxDistanceKm = km
    r.bool("notifySoundEnabled")?.let { p.notifySoundEnabled = it }
    r.bool("notifyVibrateEnabled")?.let { p.notifyVibrateEnabled = it }
    online.getValue(r.uid).preferredDistanceKm = km
    return p
}

// ---------- levels ----------

private fun State.meets(uid: Long, l: Level) =
    deliveredCount(uid) >= (l.minTaskCount ?: 0) && avgRating(uid) >= (l.minAvgRating ?: BigDecimal.ZERO) &&
        completionRate(uid) >= (l.minCompletionRate ?: BigDecimal.ZERO)

fun State.levelMy(r: Req): Any {
    val a = account(r.uid)
    val next = levels.firstOrNull { it.level > a.level }
    val done = deliveredCount(r.uid); val avg = avgRating(r.uid); val rate = completionRate(r.uid)
    fun gap(need: BigDecimal?, have: BigDecimal) = need?.let { (it - have).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP) }
    return mapOf(
        "currentLevel" to a.level, "currentLevelInfo" to levels.firstOrNull { it.level == a.level }, "nextLevelInfo" to next,
        "taskCount" to done, "avgRating" to avg, "completionRate" to rate,
        "taskCountToNext" to next?.let { maxOf(0, (it.minTaskCount ?: 0) - done) },
        "ratingToNext" to next?.let { gap(it.minAvgRating, avg) }, "completionRateToNext" to next?.let { gap(it.minCompletionRate, rate) },
    )
}

fun State.levelAll(r: Req): Any = levels

fun State.checkUpgrade(r: Req): Any {
    val a = account(r.uid)
    val best = levels.filter { it.level > a.level && meets(r.uid, it) }.maxByOrNull { it.level }
        ?: return mapOf("upgraded" to false, "message" to "暂未达到下一等级条件，继续加油")
    a.level = best.level
    notify(r.uid, "system", "等级提升", "恭喜升级为 ${best.name}（Lv${best.level}）", refType = "level")
    return mapOf("upgraded" to true, "newLevel" to best.level, "message" to "恭喜升级为 ${best.name}")
}

// ---------- training ----------

private fun State.progressOf(uid: Long, courseId: Long) = progress.firstOrNull { it.uid == uid && it.courseId == courseId }

fun State.courseList(r: Req): Any {
    val category = r.q("category")?.takeIf { it != "全部" && it != "all" }
    val all = courses.values.sortedWith(compareBy<Course> { it.sortOrder ?: 0 }.thenBy { it.id })
    return mapOf(
        "categories" to all.map { it.category }.distinct(),
        "courses" to all.filter { category == null || it.category == category }
            .map { mapOf("course" to it, "myProgress" to progressOf(r.uid, it.id)) },
    )
}

fun State.startCourse(r: Req): Any {
    val c = courses[r.id("courseId")] ?: notFound("课程不存在")
    return progressOf(r.uid, c.id) ?: Progress(id = nextId(), courseId = c.id, status = "in_progress", uid = r.uid).also { progress += it }
}

fun State.submitExam(r: Req): Any {
    val c = courses[r.id("courseId")] ?: notFound("课程不存在")
    val answers: JsonArray = r.json.array("answers") ?: bad("缺少答案")
    val questions = c.questionsJson?.let { runCatching { seedGson.fromJson(it, Array<Question>::class.java).toList() }.getOrNull() }.orEmpty()
    val correct = questions.indices.count { i -> answers.size() > i && answers[i].isJsonPrimitive && answers[i].asInt == questions[i].answer }
    val score = if (questions.isEmpty()) 100 else Math.round(correct * 100.0 / questions.size).toInt()
    val passed = score >= (c.passScore ?: 60)
    val p = progressOf(r.uid, c.id) ?: Progress(id = nextId(), courseId = c.id, uid = r.uid).also { progress += it }
    p.examAttempts = (p.examAttempts ?: 0) + 1
    p.examScore = score
    r.int("watchedSec")?.let { p.watchedSec = maxOf(p.watchedSec ?: 0, it) }
    if (passed) { p.status = "passed"; p.passedAt = p.passedAt ?: now() } else if (p.status != "passed") p.status = "failed"
    return mapOf("score" to score, "passed" to passed, "correctCount" to correct, "totalQuestions" to questions.size)
}
