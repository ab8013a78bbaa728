/*
 * Checks each history page response against its request and the locally stored snapshot, then
 * merges accepted rows by task id. The snapshot and cursor it returns feed the next page request.
 * isCurrentHistoryResponse drops responses that belong to an outdated request id or month.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import com.syrania.youxiaojiang.driver.data.api.DriverTaskHistoryPage
import com.syrania.youxiaojiang.driver.data.model.ResponseValueContract
import java.time.LocalDateTime
import java.time.YearMonth

/**
 * 历史订单分页只读取后端明确返回的继续状态；没有 hasMore 不猜下一页。
 */
const val HISTORY_ORDER_PAGE_SIZE = 50

internal fun validateHistoryPage(
    response: DriverTaskHistoryPage,
    requestedMonth: YearMonth,
    requestedPage: Int,
    localSnapshotTime: String? = null,
    localSnapshotId: String? = null,
): ValidatedHistoryPage {
    // 开发注释：分页字段必须与请求一致。
    require(response.page == requestedPage && response.size == HISTORY_ORDER_PAGE_SIZE) { "历史分页响应无效" }
    // Missing items or hasMore throws rather than defaulting, so the client never guesses that
    // another page exists.
    val rows = requireNotNull(response.items) { "历史分页明细缺失" }
    val hasMore = requireNotNull(response.hasMore) { "历史分页状态缺失" }
    // Both tokens must fall inside the requested month or parsing throws.
    val thisPageSnapshot = parseHistoryPageToken(response.snapshotTime, response.snapshotId, requestedMonth)
    val nextCursor = parseHistoryPageToken(response.nextCursorTime, response.nextCursorId, requestedMonth)
    when {
        // 开发注释：空结果只允许出现在首页，且不能带快照、游标或继续状态。
        rows.isEmpty() -> require(requestedPage == 0 && !hasMore && thisPageSnapshot == null && nextCursor == null) { "空历史分页快照无效" }
        // 开发注释：非空列表必须携带本页快照。
        thisPageSnapshot == null -> throw IllegalArgumentException("历史分页快照缺失")
    }
    // 开发注释：后续页必须与本地保存的快照一致。
    if (requestedPage > 0) {
        // Both sides are normalized pairs, so differences in time formatting do not cause a false
        // mismatch.
        val baseSnapshot = parseHistoryPageToken(localSnapshotTime, localSnapshotId, requestedMonth)
            ?: throw IllegalArgumentException("本地历史分页快照无效")
        require(thisPageSnapshot == baseSnapshot) { "历史分页快照已变化，请刷新后重试" }
    }
    // A continuing page needs a cursor and at least one row. A last page must carry no cursor.
    if (hasMore) {
        requireNotNull(nextCursor) { "历史分页游标缺失" }
        require(rows.isNotEmpty()) { "历史分页游标没有对应明细" }
    } else {
        require(nextCursor == null) { "末页不应返回后续游标" }
    }
    return ValidatedHistoryPage(
        rows,
        requestedPage,
        hasMore,
        thisPageSnapshot?.first,
        thisPageSnapshot?.second?.toString(),
        nextCursor?.first,
        nextCursor?.second?.toString(),
    )
}

/**
 * Returns null only when both parts are blank. A half-filled token throws.
 */
private fun parseHistoryPageToken(time: String?, id: String?, month: YearMonth): Pair<String, Long>? {
    if (time.isNullOrBlank() && id.isNullOrBlank()) return null
    require(!time.isNullOrBlank() && !id.isNullOrBlank()) { "历史分页游标不完整" }
    val dateTime = runCatching { LocalDateTime.parse(time.trim()) }
        .getOrElse { throw IllegalArgumentException("历史分页时间无效") }
    require(YearMonth.from(dateTime) == month) { "历史分页时间超出查询月份" }
    val orderId = requireNotNull(ResponseValueContract.exactPositiveId(id)) { "历史分页编号无效" }
    // LocalDateTime.toString normalizes the time, for example dropping zero seconds, so stored
    // tokens compare consistently.
    return dateTime.toString() to orderId
}

internal fun historyTaskId(row: Map<String, Any?>): Long? = ResponseValueContract.exactPositiveId(row["id"])

internal fun historyOrderId(row: Map<String, Any?>): Long? = ResponseValueContract.exactPositiveId(row["orderId"])

/**
 * Rows without a valid orderId get no route.
 */
internal fun historyOrderRoute(row: Map<String, Any?>): String? {
    val orderId = historyOrderId(row) ?: return null
    return "order/$orderId"
}

internal fun mergeHistoryRows(
    existing: List<Map<String, Any?>>,
    incoming: List<Map<String, Any?>>,
    replace: Boolean,
): List<Map<String, Any?>> {
    // The insertion-ordered map keeps the first position of each task id. A later row with the
    // same id replaces the content but not the position.
    val merged = linkedMapOf<Long, Map<String, Any?>>()
    // With replace set, existing rows are discarded and only incoming rows remain.
    if (!replace) {
        existing.forEach { row ->
            // 非首页追加时旧页必须自身可识别；坏编号不能静默删除运输历史。
            merged[requireNotNull(historyTaskId(row)) { "历史任务编号无效" }] = row
        }
    }
    incoming.forEach { row ->
        merged[requireNotNull(historyTaskId(row)) { "历史任务编号无效" }] = row
    }
    // 按任务ID去重，同一条记录不在列表中重复展示。
    return merged.values.toList()
}

/**
 * Both the request id and the month must match, so a late reply for an earlier request or another
 * month is ignored.
 */
internal fun isCurrentHistoryResponse(
    requestId: Long,
    currentRequestId: Long,
    requestedMonth: YearMonth,
    currentMonth: YearMonth,
): Boolean = requestId == currentRequestId && requestedMonth == currentMonth
