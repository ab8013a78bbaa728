/*
 * A callback that schedules uploads for whichever offline queues of the current account have
 * pending items. On the IO dispatcher it picks the queue kinds from a locked snapshot. It then
 * passes them to scheduleSyncBatch, which schedules each kind under the same lock and awaits it.
 * The outcome message, or a fallback error text, is written to the message state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueuePersistence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.guava.await

internal class ScheduleSyncAction(
    private val scope: CoroutineScope,
    private val scheduling: MutableState<Boolean>,
    private val context: Context,
    private val session: DriverAccountSession,
    private val message: MutableState<String?>,
    private val reload: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Set before the coroutine starts, so schedulingButtonLabel switches to its in-progress
        // text at once.
        scheduling.value = true
        scope.launch {
            try {
                val enqueued = withContext(Dispatchers.IO) {
                    // Reading and checking under the shared queue lock means the chosen kinds
                    // match the snapshot that passed the check.
                    val kinds = synchronized(OfflineQueuePersistence.lock) {
                        val snapshot = readSnapshot(context, session)
                        // Throws if the snapshot no longer allows scheduling; the generic catch
                        // below then reports the fallback message.
                        check(snapshot.counts.canSchedule) { "队列状态已变化" }
                        buildList {
                            // Null counts are treated as zero, so tasks=2, photos=null,
                            // locations=0 yields just [TASKS].
                            if ((snapshot.counts.tasks ?: 0) > 0) add(SyncQueueKind.TASKS)
                            if ((snapshot.counts.photos ?: 0) > 0) add(SyncQueueKind.PHOTOS)
                            if ((snapshot.counts.locations ?: 0) > 0) add(SyncQueueKind.LOCATIONS)
                        }
                    }
                    scheduleSyncBatch(
                        kinds,
                        SessionTokenMatch(session),
                    ) { kind ->
                        val operation = synchronized(OfflineQueuePersistence.lock) {
                            // Rechecked for each kind inside the lock, so an account change throws
                            // before that kind's queue is scheduled.
                            check(TokenStore.matches(session)) { "账号已变化" }
                            when (kind) {
                                SyncQueueKind.TASKS -> PendingTaskEventQueue.schedule(context)
                                SyncQueueKind.PHOTOS -> PendingEvidenceQueue.schedule(context)
                                SyncQueueKind.LOCATIONS -> PendingLocationQueue.schedule(context)
                            }
                        }
                        // Waits for the scheduling operation's result future outside the lock, so
                        // other queue work is not blocked meanwhile.
                        operation.result.await()
                    }
                }
                message.value = enqueued.message()
            } catch (cancelled: CancellationException) {
                // Rethrown so coroutine cancellation is not reported to the user as a scheduling
                // failure.
                throw cancelled
            } catch (unexpected: Exception) {
                message.value = "未能安排补传，请刷新核对；原记录已保留"
            } finally {
                // 无论成败都释放按钮并触发队列刷新
                scheduling.value = false
                reload.intValue += 1
            }
        }
    }
}
