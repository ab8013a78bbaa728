package com.syrania.youxiaojiang.driver.ui.screens.profile

/**
 * 按月份缓存的历史分页状态。
 */
internal data class HistoryMonthCache(
    val rows: List<Map<String, Any?>>,
    val nextPage: Int,
    val hasMore: Boolean,
    val snapshotTime: String?,
    val snapshotId: String?,
    val nextCursorTime: String?,
    val nextCursorId: String?,
)
