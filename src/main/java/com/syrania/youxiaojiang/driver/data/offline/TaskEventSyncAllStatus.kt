/*
 * Outcome of syncing all queued events: done, retry later, or a corrupt queue with its sources.
 */
package com.syrania.youxiaojiang.driver.data.offline

sealed interface TaskEventSyncAllStatus {
    data object COMPLETE : TaskEventSyncAllStatus
    data object RETRY : TaskEventSyncAllStatus
    data class CORRUPT_QUEUE(
        val sources: Set<TaskEventQueueCorruptSource>,
    ) : TaskEventSyncAllStatus
}
