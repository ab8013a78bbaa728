/*
 * Caps blockers at 128 per owner: compact groups them by ownerUid, keeps each group's newest
 * entries, folds the rest into one overflow record, and sorts the result newest first.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal object TaskEventQueueIntegrityCapacityPolicy {
    private const val MAX_BLOCKERS_PER_OWNER = 128

    fun compact(items: List<TaskEventQueueIntegrityBlocker>): List<TaskEventQueueIntegrityBlocker> =
        items
            .groupBy { it.ownerUid }
            .flatMap { (ownerUid, ownerItems) -> compactOwner(ownerUid, ownerItems) }
            .sortedByDescending { it.detectedAt }

    private fun compactOwner(
        ownerUid: Long?,
        items: List<TaskEventQueueIntegrityBlocker>
    ): List<TaskEventQueueIntegrityBlocker> {
        val sorted = items.sortedByDescending { it.detectedAt }
        // Groups at or under the cap come back unchanged apart from their order.
        if (sorted.size <= MAX_BLOCKERS_PER_OWNER) return sorted

        val ownerPart = ownerUid?.toString() ?: "admin"
        val overflowId = "integrity-overflow:$ownerPart"
        val existingOverflow = sorted.firstOrNull { it.id == overflowId }
        val normal = sorted.filterNot { it.id == overflowId }
        // One slot is kept for the overflow record: with 130 normal items, the newest 127 stay and
        // 3 are merged, giving 128.
        val kept = normal.take(MAX_BLOCKERS_PER_OWNER - 1)
        val overflow = normal.drop(MAX_BLOCKERS_PER_OWNER - 1)
        // Saturating sum: clamped to Int.MAX_VALUE after each addition
        val overflowOccurrences = overflow.fold(existingOverflow?.occurrences?.toLong() ?: 0L) { acc, item ->
            (acc + item.occurrences).coerceAtMost(Int.MAX_VALUE.toLong())
        }
        // The merged record takes the latest detectedAt and adds the earlier overflow's
        // occurrences, so counts build up across repeated compactions instead of starting over.
        return kept + TaskEventQueueIntegrityBlocker(
            id = overflowId,
            source = TaskEventQueueCorruptSource.PENDING,
            ownerUid = ownerUid,
            taskId = null,
            reason = if (ownerUid == null) {
                "全局离线损坏索引已压缩，仅允许管理员受控恢复"
            } else {
                "该账号离线损坏索引已压缩，仍需核对后处理"
            },
            detectedAt = maxOf(existingOverflow?.detectedAt ?: 0L, overflow.maxOf { it.detectedAt }),
            occurrences = overflowOccurrences.toInt(),
            overflow = true
        )
    }
}
