/*
 * Caps the failed-event list at MAX_FAILED_DETAILS entries. The oldest failures beyond the cap are
 * removed from the state, and each owner's removed failures are summarised as one overflow blocker
 * that still needs checking against the server.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal object TaskEventQueueCapacityPolicy {
    const val MAX_FAILED_DETAILS = 200

    fun compact(
        state: TaskEventQueueState,
        now: Long = System.currentTimeMillis(),
    ): TaskEventQueueCompaction {
        // When the list is at or under the cap, the state comes back unchanged with no blockers.
        if (state.failed.size <= MAX_FAILED_DETAILS) {
            return TaskEventQueueCompaction(state, emptyList())
        }
        // Sorting by createdAt and then by id fixes which entries are cut; e.g. 205 failures drop
        // the 5 oldest and keep the newest 200.
        val ordered = state.failed.sortedWith(compareBy<PendingTaskEvent> { it.createdAt }.thenBy { it.id })
        val overflow = ordered.dropLast(MAX_FAILED_DETAILS)
        val kept = ordered.takeLast(MAX_FAILED_DETAILS)
        // Dropped failures are summarised as one blocker per owner.
        val blockers = overflow.groupBy { it.ownerUid }.map { (owner, items) ->
            TaskEventQueueIntegrityBlocker(
                id = "failed-overflow:$owner",
                source = TaskEventQueueCorruptSource.FAILED,
                ownerUid = owner,
                taskId = null,
                reason = "历史失败记录已压缩，${items.size} 条任务仍需服务端核对",
                detectedAt = now,
                occurrences = items.size,
                overflow = true,
            )
        }
        return TaskEventQueueCompaction(state.copy(failed = kept), blockers)
    }
}
