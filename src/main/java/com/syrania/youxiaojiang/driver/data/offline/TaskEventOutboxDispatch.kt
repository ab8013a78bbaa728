/*
 * Persists a pending task event through a callback, then syncs that same event and returns the
 * sync result.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal object TaskEventOutboxDispatch {
    /** 先持久化再派发。 */
    suspend fun persistThenSync(
        event: PendingTaskEvent,
        persist: (PendingTaskEvent) -> Unit,
        syncPersisted: suspend (PendingTaskEvent) -> TaskEventTaskSyncResult,
    ): TaskEventTaskSyncResult {
        // If persist throws, the sync call is never reached.
        persist(event)
        return syncPersisted(event)
    }
}
