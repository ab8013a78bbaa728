/*
 * Tests PendingTaskEventQueue, which keeps pending and failed task events as JSON arrays under
 * separate keys of one preferences file, filtered per owner. enqueue checks the captured session,
 * stamps the owner, keeps one milestone per task, bumps the revision flow and schedules the unique
 * sync work. Unreadable entries or stored values become integrity blockers that stop writes for
 * the affected owner. A blocker is resolved only with a confirmation whose stored value still
 * matches. Failed events return to the pending list through retryFailed, or leave through
 * discardFailedAfterAuthoritativeRefresh when a confirmation built from the current failed record
 * is given.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class PendingTaskEventQueueTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = ctx.getSharedPreferences("yxj_driver_offline_queue", Context.MODE_PRIVATE)
    /**
     * A lowercase 64-character hex value that serves as the authoritative task state digest in
     * confirmations.
     */
    private val digest = "0".repeat(64)

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        TokenStore.init(ctx)
        login(7L)
    }

    private fun login(uid: Long) = TokenStore.saveLogin("tok-$uid", uid, null, null, null, null, "driver")

    /**
     * The owner defaults to 0 so that enqueue fills in the logged-in uid; a non-zero owner that
     * differs is refused.
     */
    private fun ev(id: String, task: Long, type: String = "start", at: Long = 5L, owner: Long = 0L) =
        PendingTaskEvent(id = id, ownerUid = owner, taskId = task, type = type, createdAt = at)

    /**
     * A throwable of any other type is rethrown, so the failure shows what was actually thrown.
     */
    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit) {
        try { block(); fail("expected ${T::class.simpleName}") } catch (e: Throwable) { if (e !is T) throw e }
    }

    @Test fun enqueueStampsTheOwnerKeepsOneMilestonePerTaskAndSchedulesSync() {
        val revision = PendingTaskEventQueue.revision.value
        PendingTaskEventQueue.enqueue(ctx, ev("s1", 1L), TokenStore.captureSession())
        // A second start for task 1 is dropped and the first kept, while the cancel is stored;
        // revision still rises once per call, three in total.
        PendingTaskEventQueue.enqueue(ctx, ev("s2", 1L, at = 9L), TokenStore.captureSession())
        PendingTaskEventQueue.enqueue(ctx, ev("c1", 1L, "cancel", at = 10L), TokenStore.captureSession())
        val stored = PendingTaskEventQueue.load(ctx, 7L)
        assertEquals(listOf("s1", "c1"), stored.map { it.id })
        assertTrue(stored.all { it.ownerUid == 7L })
        assertEquals(revision + 3, PendingTaskEventQueue.revision.value)
        // The unique work name shows that enqueue scheduled the sync.
        assertFalse(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("yxj_pending_task_event_sync").get().isEmpty())
    }

    @Test fun enqueueRefusesAStaleSessionOrAnotherOwnersEvent() {
        val old = TokenStore.captureSession()
        login(8L)
        // The session captured for uid 7 is stale after the switch to 8.
        assertThrows<OfflineQueueAccountChangedException> { PendingTaskEventQueue.enqueue(ctx, ev("s1", 1L), old) }
        // Without a captured session, the event's owner 7 differs from the logged-in 8 and is
        // refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { PendingTaskEventQueue.enqueue(ctx, ev("s1", 1L, owner = 7L)) }
        assertTrue(PendingTaskEventQueue.load(ctx, 7L).isEmpty() && PendingTaskEventQueue.load(ctx, 8L).isEmpty())
    }

    @Test fun corruptEntryIsIsolatedAndLocksOnlyItsOwnersWrites() {
        val good = ev("g", 2L, owner = 7L)
        // Replaces the closing bracket of a valid encoded array with an extra entry that has no
        // id, type or createdAt.
        prefs.edit().putString("pending_task_events", TaskEventQueueCodec.encode(listOf(good)).dropLast(1) + """,{"ownerUid":7,"taskId":4}]""").commit()
        // load skips the bad entry, loadSnapshot reports it as a blocker carrying its taskId, and
        // failedCount counts it.
        assertEquals(listOf(good), PendingTaskEventQueue.load(ctx, 7L))
        val snapshot = PendingTaskEventQueue.loadSnapshot(ctx, 7L)
        assertTrue(snapshot.isCorrupt)
        assertEquals(4L, snapshot.integrityBlockers.single().taskId)
        assertEquals(1, PendingTaskEventQueue.failedCount(ctx, 7L))
        assertThrows<OfflineQueueIntegrityException> { PendingTaskEventQueue.enqueue(ctx, ev("s", 1L)) }
        // Only owner 7 is locked out; owner 8 can still enqueue.
        login(8L)
        PendingTaskEventQueue.enqueue(ctx, ev("s", 1L))
        assertEquals(1, PendingTaskEventQueue.count(ctx, 8L))
    }

    @Test fun corruptTopLevelIsKeptUntilResolvedAgainstTheSameStoredValue() {
        // A non-array value under the failed events key is a top-level blocker, and it stays
        // stored as it was.
        prefs.edit().putString("failed_task_events", "{bad").commit()
        val session = TokenStore.captureSession()
        val blocker = PendingTaskEventQueue.loadSnapshot(ctx, 7L).integrityBlockers.single()
        assertTrue(blocker.topLevel)
        assertEquals("{bad", prefs.getString("failed_task_events", null))
        val confirmation = TaskQueueIntegrityRecoveryPolicy.afterAuthoritativeRefresh(blocker, 7L, digest, session)

        // Resolving checks that the stored text still equals what the blocker saw: a changed value
        // fails, and the original value succeeds and is replaced by an empty array.
        prefs.edit().putString("failed_task_events", "{bad2").commit()
        assertFalse(PendingTaskEventQueue.resolveIntegrityAfterAuthoritativeRefresh(ctx, confirmation, digest))
        prefs.edit().putString("failed_task_events", "{bad").commit()
        assertTrue(PendingTaskEventQueue.resolveIntegrityAfterAuthoritativeRefresh(ctx, confirmation, digest))

        assertEquals("[]", prefs.getString("failed_task_events", null))
        assertFalse(PendingTaskEventQueue.loadSnapshot(ctx, 7L).isCorrupt)
        // Once resolved, the owner can enqueue again.
        PendingTaskEventQueue.enqueue(ctx, ev("s", 1L))
    }

    @Test fun nonStringStoredQueueIsAnIntegrityBlocker() {
        // A stored Int, rather than a string, under the pending key is also a blocker.
        prefs.edit().putInt("pending_task_events", 3).commit()
        assertEquals(TaskEventQueueCorruptSource.PENDING, PendingTaskEventQueue.loadSnapshot(ctx, 7L).integrityBlockers.single().source)
        assertThrows<OfflineQueueIntegrityException> { PendingTaskEventQueue.enqueue(ctx, ev("s", 1L)) }
    }

    @Test fun failedEventCanBeRetriedOrDiscardedOnlyWithAFreshConfirmation() {
        val session = TokenStore.captureSession()
        PendingTaskEventQueue.enqueue(ctx, ev("s", 1L), session)
        val stored = PendingTaskEventQueue.load(ctx, 7L).single()
        // Moves the stored event to the failed list so retry and discard can be tried on it.
        PendingTaskEventQueue.markFailed(ctx, stored, "HTTP 409", 7L, session)
        val failed = PendingTaskEventQueue.failed(ctx, 7L).single()
        val oldConfirmation = FailedTaskRecoveryPolicy.afterAuthoritativeRefresh(failed, "accepted", digest, session)

        // A caller with another owner id cannot requeue the event.
        assertEquals(FailedTaskRetryResult.OWNER_MISMATCH, PendingTaskEventQueue.retryFailed(ctx, "s", 8L, session))
        assertEquals(FailedTaskRetryResult.REQUEUED, PendingTaskEventQueue.retryFailed(ctx, "s", 7L, session))
        // After the requeue the event is no longer in the failed list, so the old confirmation is
        // refused.
        assertFalse("no longer failed", PendingTaskEventQueue.discardFailedAfterAuthoritativeRefresh(ctx, oldConfirmation, digest))

        PendingTaskEventQueue.markFailed(ctx, PendingTaskEventQueue.load(ctx, 7L).single(), "HTTP 409", 7L, session)
        // The re-failed record differs from the one the old confirmation captured, so it is still
        // refused; only a confirmation built from the current failed record works.
        assertFalse("failed again since", PendingTaskEventQueue.discardFailedAfterAuthoritativeRefresh(ctx, oldConfirmation, digest))
        val fresh = FailedTaskRecoveryPolicy.afterAuthoritativeRefresh(PendingTaskEventQueue.failed(ctx, 7L).single(), "accepted", digest, session)
        assertTrue(PendingTaskEventQueue.discardFailedAfterAuthoritativeRefresh(ctx, fresh, digest))
        assertTrue(PendingTaskEventQueue.failed(ctx, 7L).isEmpty())
    }
}
