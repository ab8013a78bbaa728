/*
 * Pairs the compacted queue state with blockers for failures removed from it.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal data class TaskEventQueueCompaction(
    val state: TaskEventQueueState,
    val overflowBlockers: List<TaskEventQueueIntegrityBlocker>,
)
