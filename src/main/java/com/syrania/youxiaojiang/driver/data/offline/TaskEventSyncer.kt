/*
 * Replays the logged-in driver's queued offline task events ("start" and "cancel") to the driver
 * API and writes each outcome back to the persisted queue. syncAll and
 * syncPendingForTaskWithResult both hold one shared mutex and check the captured session against
 * TokenStore. They then pass ordered pending and failed items to syncOrderedSnapshot, which calls
 * syncOne for each item and routes the outcome to a success, retryable-failure or terminal-failure
 * callback. After a run the queue is reloaded to decide whether anything remains. Session checks
 * are repeated between steps so that no queue write happens once the account has changed.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object TaskEventSyncer {
    /**
     * The lock keeps full-queue and per-task runs from replaying the same events at once. Kotlin's
     * Mutex is not reentrant, so calling one locked entry point from inside the other would
     * suspend forever.
     */
    private val mutex = Mutex()

    internal suspend fun syncAll(
        ctx: Context,
        expectedSession: DriverAccountSession = TokenStore.captureSession()
    ): TaskEventSyncAllStatus {
        mutex.withLock {
            val ownerUid = expectedSession.ownerUid
            // A logged-out session, a non-positive uid or a stale session returns COMPLETE rather
            // than RETRY, so the caller does not reschedule work for an account that no longer
            // owns this queue.
            if (!expectedSession.loggedIn || ownerUid <= 0L || !TokenStore.matches(expectedSession)) return TaskEventSyncAllStatus.COMPLETE
            // The adapter binds ctx, ownerUid and expectedSession so syncQueue only touches the
            // queue through the port. A retryable failure stores the message and raises attempts
            // by one, for example from 2 to 3.
            val queue = object : TaskEventSyncQueuePort {
                override fun snapshot(): TaskEventQueueSnapshot = PendingTaskEventQueue.loadSnapshot(ctx, ownerUid)

                override fun completeAuthoritativeSuccess(item: PendingTaskEvent) {
                    PendingTaskEventQueue.completeAuthoritativeSuccess(ctx, item, ownerUid, expectedSession)
                }

                override fun recordRetryableFailure(item: PendingTaskEvent, message: String) {
                    PendingTaskEventQueue.update(
                        ctx,
                        item.copy(attempts = item.attempts + 1, lastError = message),
                        ownerUid,
                        expectedSession
                    )
                }

                override fun recordTerminalFailure(item: PendingTaskEvent, message: String) {
                    PendingTaskEventQueue.markFailed(ctx, item, message, ownerUid, expectedSession)
                }
            }
            return syncQueue(queue, accountIsCurrent = { TokenStore.matches(expectedSession) }) { item -> syncOne(item) }
        }
    }

    internal suspend fun syncQueue(
        queue: TaskEventSyncQueuePort,
        accountIsCurrent: () -> Boolean,
        syncEvent: suspend (PendingTaskEvent) -> Unit
    ): TaskEventSyncAllStatus {
        // A corrupt queue is reported with its sources before any event is replayed.
        val snapshot = queue.snapshot()
        if (snapshot.isCorrupt) return TaskEventSyncAllStatus.CORRUPT_QUEUE(snapshot.corruptSources)
        val run = syncOrderedSnapshot(
            pending = snapshot.pending,
            failed = snapshot.failed,
            accountIsCurrent = accountIsCurrent,
            syncEvent = syncEvent,
            onSuccess = { item -> queue.completeAuthoritativeSuccess(item) },
            onRetryableFailure = { item, message -> queue.recordRetryableFailure(item, message) },
            onTerminalFailure = { item, message -> queue.recordTerminalFailure(item, message) }
        )
        // An account change mid-run yields COMPLETE, the same as the pre-check above, so nothing
        // is retried for the old session.
        if (run.accountChanged) return TaskEventSyncAllStatus.COMPLETE

        // The queue is reloaded because the run has changed it. The result is RETRY if any
        // retryable failure happened or if orderedForSync still returns any item.
        val nextSnapshot = queue.snapshot()
        if (nextSnapshot.isCorrupt) return TaskEventSyncAllStatus.CORRUPT_QUEUE(nextSnapshot.corruptSources)
        val latestSorted = TaskActionSyncPolicy.orderedForSync(nextSnapshot.pending, nextSnapshot.failed)
        return if (!run.shouldRetry && latestSorted.isEmpty()) TaskEventSyncAllStatus.COMPLETE else TaskEventSyncAllStatus.RETRY
    }

    suspend fun syncPendingForTask(
        ctx: Context,
        taskId: Long,
        ownerUid: Long = TokenStore.uid
    ): Boolean {
        // Only SYNCED maps to true; ACCOUNT_CHANGED, FAILED and RETRY_PENDING all return false.
        val expectedSession = TokenStore.captureSession()
        return syncPendingForTaskWithResult(ctx, taskId, ownerUid, expectedSession) == TaskEventTaskSyncResult.SYNCED
    }

    suspend fun syncPendingForTaskWithResult(
        ctx: Context,
        taskId: Long,
        ownerUid: Long = TokenStore.uid,
        expectedSession: DriverAccountSession = TokenStore.captureSession()
    ): TaskEventTaskSyncResult {
        mutex.withLock {
            // Unlike syncAll, this also requires the session's uid to equal the requested
            // ownerUid, so a caller cannot sync another driver's queue under the current token.
            if (!expectedSession.loggedIn || ownerUid <= 0L || expectedSession.ownerUid != ownerUid || !TokenStore.matches(expectedSession)) {
                return TaskEventTaskSyncResult.ACCOUNT_CHANGED
            }
            try {
                val snapshot = PendingTaskEventQueue.loadSnapshot(ctx, ownerUid)
                // The token can change while the queue is being read, so the session is checked
                // again before the snapshot is used.
                if (!TokenStore.matches(expectedSession)) return TaskEventTaskSyncResult.ACCOUNT_CHANGED
                if (snapshot.isCorrupt) return TaskEventTaskSyncResult.FAILED
                // Only this task's events are replayed; other tasks' records are left for syncAll.
                val pending = snapshot.pending.filter { it.taskId == taskId }
                val failed = snapshot.failed.filter { it.taskId == taskId }
                // With nothing pending, the result depends only on whether failed records exist
                // for this task.
                if (pending.isEmpty()) {
                    if (!TokenStore.matches(expectedSession)) return TaskEventTaskSyncResult.ACCOUNT_CHANGED
                    return taskEventSyncResultAfterPendingDrained(failed.isNotEmpty())
                }
                val run = syncOrderedSnapshot(
                    pending = pending,
                    failed = failed,
                    accountIsCurrent = { TokenStore.matches(expectedSession) },
                    syncEvent = { item -> syncOne(item) },
                    onSuccess = { item -> PendingTaskEventQueue.completeAuthoritativeSuccess(ctx, item, ownerUid, expectedSession) },
                    onRetryableFailure = { item, message ->
                        PendingTaskEventQueue.update(ctx, item.copy(attempts = item.attempts + 1, lastError = message), ownerUid, expectedSession)
                    },
                    onTerminalFailure = { item, message ->
                        PendingTaskEventQueue.markFailed(ctx, item, message, ownerUid, expectedSession)
                    }
                )
                if (run.accountChanged) return TaskEventTaskSyncResult.ACCOUNT_CHANGED
                if (!TokenStore.matches(expectedSession)) return TaskEventTaskSyncResult.ACCOUNT_CHANGED
                // A retryable failure returns at once without reloading the queue.
                if (run.shouldRetry) return TaskEventTaskSyncResult.RETRY_PENDING

                val nextSnapshot = PendingTaskEventQueue.loadSnapshot(ctx, ownerUid)
                if (!TokenStore.matches(expectedSession)) return TaskEventTaskSyncResult.ACCOUNT_CHANGED
                if (nextSnapshot.isCorrupt) return TaskEventTaskSyncResult.FAILED
                // Any failed record left for this task means FAILED, even when nothing is pending.
                if (nextSnapshot.failed.any { it.taskId == taskId }) return TaskEventTaskSyncResult.FAILED
                val remaining = TaskActionSyncPolicy.orderedForSync(
                    nextSnapshot.pending.filter { it.taskId == taskId },
                    nextSnapshot.failed.filter { it.taskId == taskId }
                )
                val result = if (remaining.isNotEmpty()) TaskEventTaskSyncResult.RETRY_PENDING else TaskEventTaskSyncResult.SYNCED
                return if (TokenStore.matches(expectedSession)) result else TaskEventTaskSyncResult.ACCOUNT_CHANGED
            } catch (_: OfflineQueueAccountChangedException) {
                return TaskEventTaskSyncResult.ACCOUNT_CHANGED
            } catch (_: OfflineQueueStateException) {
                return TaskEventTaskSyncResult.RETRY_PENDING
            }
        }
    }

    internal suspend fun syncOrderedSnapshot(
        pending: List<PendingTaskEvent>,
        failed: List<PendingTaskEvent>,
        accountIsCurrent: () -> Boolean,
        syncEvent: suspend (PendingTaskEvent) -> Unit,
        onSuccess: (PendingTaskEvent) -> Unit,
        onRetryableFailure: (PendingTaskEvent, String) -> Unit,
        onTerminalFailure: (PendingTaskEvent, String) -> Unit
    ): TaskEventSyncRunResult {
        var shouldRetry = false
        // attemptedIds lists every item handed to syncEvent, in order, including items that
        // failed.
        val attemptedIds = mutableListOf<String>()
        // Once one of a task's events fails, the task's later events are skipped for the rest of
        // the run, so they are never sent ahead of it.
        val blockedTaskIds = linkedSetOf<Long>()
        try {
            // Example: task 7 has a start event, then a cancel. If start fails retryably, 7 is
            // blocked, cancel is skipped and shouldRetry becomes true.
            TaskActionSyncPolicy.orderedForSync(pending, failed).forEach { item ->
                if (item.taskId in blockedTaskIds) return@forEach
                // The account is checked before each item. On a mismatch the run stops with
                // accountChanged set and returns the ids attempted so far.
                if (!accountIsCurrent()) return TaskEventSyncRunResult(shouldRetry, true, attemptedIds)
                attemptedIds += item.id
                // Coroutine cancellation is rethrown so it is not recorded in the queue as a sync
                // failure.
                try { syncEvent(item) } catch (e: CancellationException) { throw e } catch (e: Throwable) {
                    // If the session changed during the call, the failure is not written to the
                    // queue.
                    if (!accountIsCurrent()) return TaskEventSyncRunResult(shouldRetry, true, attemptedIds)
                    val message = e.toOfflineSyncErrorMessage()
                    blockedTaskIds += item.taskId
                    if (e.isRetryableOfflineSyncError()) { shouldRetry = true; onRetryableFailure(item, message) } else onTerminalFailure(item, message)
                    return@forEach
                }
                // A success is likewise not recorded once the session no longer matches.
                if (!accountIsCurrent()) return TaskEventSyncRunResult(shouldRetry, true, attemptedIds)
                onSuccess(item)
                // 取消删除后本轮不再继续重放同一配送员取消敲定的失败事件；后续到达记录保持 blocked，不能跨过取消重放。
                if (item.type == "cancel") blockedTaskIds += item.taskId
            }
        } catch (_: OfflineQueueAccountChangedException) {
            return TaskEventSyncRunResult(shouldRetry, true, attemptedIds)
        } catch (_: OfflineQueueStateException) {
            // A queue-state error forces shouldRetry to true without flagging an account change.
            return TaskEventSyncRunResult(true, false, attemptedIds)
        }
        return TaskEventSyncRunResult(shouldRetry, false, attemptedIds)
    }

    private suspend fun syncOne(item: PendingTaskEvent) {
        // A requestId that does not normalize becomes a terminal failure before any network call.
        val requestId = DriverRequestId.normalize(item.requestId)
            ?: throw TerminalSyncException("invalid requestId")
        // "arrived" and unknown types throw TerminalSyncException instead of calling the API.
        when (item.type) {
            "start" -> NetworkModule.driverP1Api.start(item.taskId, requestId)
            "cancel" -> {
                // A null or blank reason falls back to the fixed default text.
                val reason = item.reason?.takeIf { it.isNotBlank() } ?: "配送员主动取消"
                NetworkModule.driverP1Api.cancel(item.taskId, requestId, DriverLocationPayload.cancel(reason, requestId))
            }
            "arrived" -> throw TerminalSyncException("历史离线到达记录不能自动同步，请返回任务并在现场重新确认")
            else -> throw TerminalSyncException("unknown task event: ${item.type}")
        }
    }
}
