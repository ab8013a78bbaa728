package com.syrania.youxiaojiang.driver.data.api

/**
 * 司机历史任务分页视图。
 */
data class DriverTaskHistoryPage(
    val items: List<Map<String, Any>>? = null,
    val page: Int? = null,
    val size: Int? = null,
    val hasMore: Boolean? = null,
    val snapshotTime: String? = null,
    val snapshotId: String? = null,
    val nextCursorTime: String? = null,
    val nextCursorId: String? = null
)
