/*
 * Holds one read of stored pending and failed events; any integrity blocker marks the whole
 * snapshot corrupt.
 */
package com.syrania.youxiaojiang.driver.data.offline

/** 离线任务队列的存储快照。 */
data class TaskEventQueueSnapshot(
    val pending: List<PendingTaskEvent>,
    val failed: List<PendingTaskEvent>,
    val integrityBlockers: List<TaskEventQueueIntegrityBlocker>,
) {
    val isCorrupt: Boolean get() = integrityBlockers.isNotEmpty()
    /**
     * Lists each source once, in the order its first blocker appears.
     */
    val corruptSources: Set<TaskEventQueueCorruptSource>
        get() = integrityBlockers.mapTo(linkedSetOf()) { it.source }
}
