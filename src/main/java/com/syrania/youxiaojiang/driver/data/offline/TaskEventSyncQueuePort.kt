/*
 * Queue operations a sync run needs: read a snapshot, then record each event's success, retryable
 * failure or terminal failure.
 */
package com.syrania.youxiaojiang.driver.data.offline

interface TaskEventSyncQueuePort {
    fun snapshot(): TaskEventQueueSnapshot

    fun completeAuthoritativeSuccess(item: PendingTaskEvent)

    fun recordRetryableFailure(
        item: PendingTaskEvent,
        message: String,
    )

    fun recordTerminalFailure(
        item: PendingTaskEvent,
        message: String,
    )
}
