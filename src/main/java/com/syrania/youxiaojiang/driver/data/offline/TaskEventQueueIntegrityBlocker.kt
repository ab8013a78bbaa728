/*
 * Models one blocker record for a corrupt offline queue entry; counts and the overflow flag are
 * filled in when the capacity policy merges entries.
 */
package com.syrania.youxiaojiang.driver.data.offline

/**
 * 离线队列 corrupt 项的阻断记录。ownerUid 为 null 时对所有账号生效。
 */
data class TaskEventQueueIntegrityBlocker(
    val id: String,
    val source: TaskEventQueueCorruptSource,
    val ownerUid: Long?,
    val taskId: Long?,
    val reason: String,
    val detectedAt: Long,
    val occurrences: Int = 1,
    val sourceDigest: String? = null,
    val topLevel: Boolean = false,
    val overflow: Boolean = false
) {
    fun appliesTo(owner: Long): Boolean = ownerUid == null || ownerUid == owner
}
