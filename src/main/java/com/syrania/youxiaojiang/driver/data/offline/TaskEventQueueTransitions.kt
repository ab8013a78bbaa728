/*
 * Computes new offline task-event queue states from the old state and an owner uid, as pure
 * functions. Each state holds a pending list and a failed list. Success transitions drop events
 * from both lists, fail moves an event from pending into failed, retryFailed moves it back, and
 * discardFailed drops it from failed alone. Every transition throws IllegalArgumentException for a
 * non-positive owner uid.
 */
package com.syrania.youxiaojiang.driver.data.offline

object TaskEventQueueTransitions {
    fun complete(
        state: TaskEventQueueState,
        id: String,
        ownerUid: Long,
    ): TaskEventQueueState {
        // Matching needs both id and owner, so the same id held by another owner survives, and an
        // absent id returns the same contents.
        require(ownerUid > 0L) { "离线任务归属无效" }
        return TaskEventQueueState(
            pending = state.pending.filterNot { it.id == id && it.ownerUid == ownerUid },
            failed = state.failed.filterNot { it.id == id && it.ownerUid == ownerUid },
        )
    }

    fun completeAuthoritativeSuccess(
        state: TaskEventQueueState,
        item: PendingTaskEvent,
        ownerUid: Long,
    ): TaskEventQueueState {
        require(ownerUid > 0L && item.ownerUid == ownerUid) { "离线任务归属无效" }
        // Any type other than cancel removes just this event by its id.
        return if (item.type != "cancel") {
            complete(state, item.id, ownerUid)
        } else {
            // A confirmed cancel drops every queued event of the same task for this owner.
            TaskEventQueueState(
                pending = state.pending.filterNot {
                    it.ownerUid == ownerUid && it.taskId == item.taskId
                },
                failed = state.failed.filterNot {
                    it.ownerUid == ownerUid && it.taskId == item.taskId
                },
            )
        }
    }

    fun fail(
        state: TaskEventQueueState,
        item: PendingTaskEvent,
        error: String,
        ownerUid: Long,
        replaceMatchingAction: Boolean = false,
    ): TaskEventQueueState {
        require(ownerUid > 0L && item.ownerUid == ownerUid) { "离线任务归属无效" }
        // The stored copy counts this attempt and keeps at most 160 characters of the error.
        val failed = item.copy(
            attempts = item.attempts + 1,
            lastError = error.take(160),
        )
        // With replaceMatchingAction, pending events of the same task and type are removed too,
        // not only this id.
        val pending = state.pending.filterNot { pendingItem ->
            pendingItem.ownerUid == ownerUid &&
                (
                    pendingItem.id == item.id ||
                        (
                            replaceMatchingAction &&
                                pendingItem.taskId == item.taskId &&
                                pendingItem.type == item.type
                            )
                    )
        }
        val ownerFailed = OfflineQueueOwnerPolicy.owned(state.failed, ownerUid) { it.ownerUid }
        // This owner keeps at most one failed event per task, because older failures of the same
        // task give way to the new one. Example: failed holds A(task 7, createdAt 5) and B(task 9,
        // createdAt 3); failing C(task 7, createdAt 8) yields [B, C], ordered by createdAt then
        // id.
        val failedForTask = (ownerFailed.filterNot { it.taskId == item.taskId } + failed)
            .sortedWith(compareBy<PendingTaskEvent> { it.createdAt }.thenBy { it.id })
        return TaskEventQueueState(
            pending = pending,
            failed = OfflineQueueOwnerPolicy.replaceOwned(
                state.failed,
                ownerUid,
                failedForTask,
            ) { it.ownerUid },
        )
    }

    fun retryFailed(
        state: TaskEventQueueState,
        id: String,
        ownerUid: Long,
    ): FailedTaskRetryTransition {
        require(ownerUid > 0L) { "离线任务归属无效" }
        val failed = state.failed.firstOrNull {
            it.id == id && it.ownerUid == ownerUid
        }
        // An id that is not in failed leaves the state unchanged, and the result reports whether
        // it is already in pending.
        if (failed == null) {
            val result = if (state.pending.any { it.id == id && it.ownerUid == ownerUid }) {
                FailedTaskRetryResult.ALREADY_PENDING
            } else {
                FailedTaskRetryResult.NOT_FOUND
            }
            return FailedTaskRetryTransition(state, result)
        }
        val ownerPending = OfflineQueueOwnerPolicy.owned(state.pending, ownerUid) { it.ownerUid }
        // The requeued event replaces any pending event of the same task and type, and the list is
        // then re-sorted by createdAt.
        val pendingForTask = ownerPending
            .filterNot { it.taskId == failed.taskId && it.type == failed.type } + failed
        val nextPending = OfflineQueueOwnerPolicy.replaceOwned(
            state.pending,
            ownerUid,
            pendingForTask.sortedBy(PendingTaskEvent::createdAt),
        ) { it.ownerUid }
        val nextFailed = state.failed.filterNot { it.id == id && it.ownerUid == ownerUid }
        return FailedTaskRetryTransition(
            TaskEventQueueState(nextPending, nextFailed),
            FailedTaskRetryResult.REQUEUED,
        )
    }

    fun discardFailed(
        state: TaskEventQueueState,
        id: String,
        ownerUid: Long,
    ): TaskEventQueueState {
        require(ownerUid > 0L) { "离线任务归属无效" }
        // Only the failed list changes, so a pending event with the same id stays queued.
        return state.copy(
            failed = state.failed.filterNot { it.id == id && it.ownerUid == ownerUid },
        )
    }
}
