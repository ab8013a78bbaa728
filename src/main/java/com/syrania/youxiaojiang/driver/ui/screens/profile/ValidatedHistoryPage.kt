package com.syrania.youxiaojiang.driver.ui.screens.profile

/**
 * One history page: its [rows], the snapshot it was read from and the cursor for the next page.
 */
data class ValidatedHistoryPage(
    val rows: List<Map<String, Any?>>,
    val page: Int,
    val hasMore: Boolean,
    val snapshotTime: String?,
    val snapshotId: String?,
    val nextCursorTime: String?,
    val nextCursorId: String?,
)
