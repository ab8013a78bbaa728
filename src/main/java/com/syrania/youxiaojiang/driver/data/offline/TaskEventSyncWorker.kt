/*
 * Runs the task-event sync as a WorkManager job and turns its outcome into a worker Result. doWork
 * sets up the token and network singletons, captures the session once, and returns success without
 * syncing when nobody is logged in or the owner uid is not positive. Any error from the sync other
 * than cancellation is caught and passed, with the status, to taskEventWorkerDecision, which
 * chooses success, retry or failure.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TaskEventSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        TokenStore.init(applicationContext)
        NetworkModule.init(applicationContext)
        // The same captured session is handed to the sync, so the run works against the account
        // seen at start.
        val accountAtWorkStart = TokenStore.captureSession()
        if (!accountAtWorkStart.loggedIn || accountAtWorkStart.ownerUid <= 0) {
            return@withContext Result.success()
        }
        val syncStatus = runCatching {
            TaskEventSyncer.syncAll(applicationContext, accountAtWorkStart)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
        }
        when (taskEventWorkerDecision(syncStatus.getOrNull(), syncStatus.exceptionOrNull())) {
            TaskEventWorkerDecision.SUCCESS -> Result.success()
            TaskEventWorkerDecision.RETRY -> Result.retry()
            // The failure output stores the error's simple class name, or nothing when no
            // exception was thrown and only the status caused it.
            TaskEventWorkerDecision.FAILURE -> Result.failure(
                Data.Builder()
                    .put(
                        "taskEventSyncError",
                        syncStatus.exceptionOrNull()?.javaClass?.simpleName.orEmpty()
                    )
                    .build()
            )
        }
    }

}

/** Maps the outcome of a sync run to what WorkManager should do next. */
fun taskEventWorkerDecision(status: TaskEventSyncAllStatus?, error: Throwable?): TaskEventWorkerDecision {
    // Cancellation is rethrown so the job stops instead of being recorded. For example, a null
    // error with a CORRUPT_QUEUE status gives RETRY, while a null status gives FAILURE.
    if (error is CancellationException) throw error
    if (error is OfflineQueueStateException) return TaskEventWorkerDecision.RETRY
    if (error != null) return TaskEventWorkerDecision.FAILURE
    return when {
        status == TaskEventSyncAllStatus.COMPLETE -> TaskEventWorkerDecision.SUCCESS
        status == TaskEventSyncAllStatus.RETRY -> TaskEventWorkerDecision.RETRY
        status is TaskEventSyncAllStatus.CORRUPT_QUEUE -> TaskEventWorkerDecision.RETRY
        else -> TaskEventWorkerDecision.FAILURE
    }
}

/**
 * A single failed record marks the whole task FAILED, even when the others synced.
 */
fun taskEventSyncResultAfterPendingDrained(hasFailedRecord: Boolean): TaskEventTaskSyncResult {
    if (hasFailedRecord) {
        return TaskEventTaskSyncResult.FAILED
    }
    return TaskEventTaskSyncResult.SYNCED
}
