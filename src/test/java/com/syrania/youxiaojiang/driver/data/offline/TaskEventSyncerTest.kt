/*
 * Tests TaskEventSyncer. syncOrderedSnapshot sends a snapshot's events one by one through injected
 * callbacks. syncQueue wraps it with a TaskEventSyncQueuePort that supplies snapshots and records
 * outcomes. TaskActionSyncPolicy.orderedForSync sends cancels first and holds back tasks with a
 * failed event. Results feed taskEventWorkerDecision, and two extension functions classify and
 * describe the exceptions a send throws.
 */
package com.syrania.youxiaojiang.driver.data.offline

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.test.runTest
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** Ordering and failure handling of the task-event sync, driven through a fake queue. */
class TaskEventSyncerTest {
    private fun ev(id: String, task: Long, type: String = "start", at: Long = 1L, owner: Long = 7L) =
        PendingTaskEvent(id = id, ownerUid = owner, taskId = task, type = type, createdAt = at)

    /**
     * A Retrofit HttpException with the given status whose error body reads boom plus the code, so
     * the message test can see the server text.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, "boom $code".toResponseBody()))

    /**
     * Collects event ids per callback, so each test can check what was sent and how each outcome
     * was reported.
     */
    private class Recorder {
        val sent = mutableListOf<String>()
        val done = mutableListOf<String>()
        val retried = mutableListOf<String>()
        val terminal = mutableListOf<String>()
    }

    /**
     * Runs syncOrderedSnapshot with callbacks that log into the recorder and returns the result
     * paired with it. The id is logged before the send lambda runs, so a send that throws still
     * counts as sent.
     */
    private suspend fun run(
        pending: List<PendingTaskEvent>,
        failed: List<PendingTaskEvent> = emptyList(),
        rec: Recorder = Recorder(),
        accountIsCurrent: () -> Boolean = { true },
        send: (PendingTaskEvent) -> Unit = {},
    ) = TaskEventSyncer.syncOrderedSnapshot(
        pending, failed, accountIsCurrent,
        syncEvent = { rec.sent += it.id; send(it) },
        onSuccess = { rec.done += it.id },
        onRetryableFailure = { item, _ -> rec.retried += item.id },
        onTerminalFailure = { item, _ -> rec.terminal += item.id },
    ) to rec

    /**
     * c1 goes first as a cancel. Once it succeeds, s1, the earlier start of task 1, is never sent,
     * and s2 for task 2 follows.
     */
    @Test fun cancelsGoFirstAndAConfirmedCancelStopsLaterEventsOfItsTask() = runTest {
        val (result, rec) = run(listOf(ev("s1", 1L, at = 1L), ev("s2", 2L, at = 2L), ev("c1", 1L, "cancel", at = 3L)))
        assertEquals(listOf("c1", "s2"), rec.sent)
        assertEquals(listOf("c1", "s2"), rec.done)
        assertFalse(result.shouldRetry)
    }

    /**
     * a1's IOException is retryable, so a2 of task 1 is skipped while b1 of task 2 still goes out,
     * and the run asks for a retry.
     */
    @Test fun aFailedEventHoldsBackLaterEventsOfTheSameTaskOnly() = runTest {
        val events = listOf(ev("a1", 1L, at = 1L), ev("b1", 2L, at = 2L), ev("a2", 1L, "arrived", at = 3L))
        val (result, rec) = run(events) { if (it.id == "a1") throw IOException("offline") }
        assertEquals(listOf("a1", "b1"), rec.sent)
        assertEquals(listOf("a1"), rec.retried)
        assertTrue(result.shouldRetry)
    }

    /**
     * A 409 is reported through the terminal callback, and the run does not ask for a retry.
     */
    @Test fun finalRejectionIsRecordedAsTerminalWithoutRetry() = runTest {
        val (result, rec) = run(listOf(ev("a1", 1L))) { throw http(409) }
        assertEquals(listOf("a1"), rec.terminal)
        assertFalse(result.shouldRetry)
    }

    /**
     * The send flips the account check, so the run stops after a1: no success is recorded and b1
     * is never sent.
     */
    @Test fun accountSwitchMidRunStopsWithoutRecordingTheOutcome() = runTest {
        var current = true
        val (result, rec) = run(listOf(ev("a1", 1L), ev("b1", 2L, at = 2L)), accountIsCurrent = { current }) { current = false }
        assertTrue(result.accountChanged)
        assertEquals(listOf("a1"), rec.sent)
        assertTrue(rec.done.isEmpty())
    }

    /**
     * The success callback throws an integrity exception after a1. The run stops there, lists only
     * a1 as attempted and asks for a retry without reporting an account change.
     */
    @Test fun queueStateErrorEndsTheRunAsRetry() = runTest {
        val result = TaskEventSyncer.syncOrderedSnapshot(
            listOf(ev("a1", 1L), ev("b1", 2L, at = 2L)), emptyList(), { true }, {},
            onSuccess = { throw OfflineQueueIntegrityException("locked") }, onRetryableFailure = { _, _ -> }, onTerminalFailure = { _, _ -> },
        )
        assertTrue(result.shouldRetry)
        assertFalse(result.accountChanged)
        assertEquals(listOf("a1"), result.attemptedEventIds)
    }

    /**
     * The CancellationException escapes the run instead of reaching either failure callback, which
     * keeps coroutine cancellation working.
     */
    @Test fun cancellationIsRethrownNotRecordedAsAFailure() = runTest {
        val rec = Recorder()
        val thrown = runCatching { run(listOf(ev("a1", 1L)), rec = rec) { throw CancellationException("stop") } }.exceptionOrNull()
        assertTrue(thrown is CancellationException)
        assertTrue(rec.retried.isEmpty() && rec.terminal.isEmpty())
    }

    /**
     * f1 holds back owner 7's task 1, so s1 is dropped while its cancel c1 leads. f2 belongs to
     * owner 8 and does not hold back s2, and s3 at 0 precedes s2 at 1.
     */
    @Test fun orderingHoldsBackTasksWithAFailedEventExceptTheirCancels() {
        val ordered = TaskActionSyncPolicy.orderedForSync(
            pending = listOf(ev("s1", 1L), ev("c1", 1L, "cancel", at = 5L), ev("s2", 2L), ev("s3", 3L, at = 0L)),
            failed = listOf(ev("f1", 1L), ev("f2", 2L, owner = 8L)),
        )
        assertEquals(listOf("c1", "s3", "s2"), ordered.map { it.id })
    }

    /**
     * Serves the queued snapshots in order and records only successful completions; removeFirst
     * throws if syncQueue asks for more snapshots than a test supplies.
     */
    private class FakePort(var snapshots: ArrayDeque<TaskEventQueueSnapshot>) : TaskEventSyncQueuePort {
        val completed = mutableListOf<String>()
        override fun snapshot() = snapshots.removeFirst()
        override fun completeAuthoritativeSuccess(item: PendingTaskEvent) { completed += item.id }
        override fun recordRetryableFailure(item: PendingTaskEvent, message: String) {}
        override fun recordTerminalFailure(item: PendingTaskEvent, message: String) {}
    }

    private fun snap(pending: List<PendingTaskEvent>, blockers: List<TaskEventQueueIntegrityBlocker> = emptyList()) =
        TaskEventQueueSnapshot(pending, emptyList(), blockers)

    /**
     * A FAILED-source blocker for owner 7 stops the sync before any send, and the status names the
     * source found.
     */
    @Test fun corruptQueueIsReportedWithoutSendingAnything() = runTest {
        val blocker = TaskEventQueueIntegrityBlocker("b", TaskEventQueueCorruptSource.FAILED, 7L, null, "r", 1L)
        val port = FakePort(ArrayDeque(listOf(snap(listOf(ev("a", 1L)), listOf(blocker)))))
        var sent = 0
        val status = TaskEventSyncer.syncQueue(port, { true }) { sent++ }
        assertEquals(TaskEventSyncAllStatus.CORRUPT_QUEUE(setOf(TaskEventQueueCorruptSource.FAILED)), status)
        assertEquals(0, sent)
    }

    /**
     * The port is read again after the run: a second snapshot still holding an event gives RETRY,
     * and an empty one gives COMPLETE.
     */
    @Test fun eventsQueuedDuringTheRunAskForAnotherRun() = runTest {
        val port = FakePort(ArrayDeque(listOf(snap(listOf(ev("a", 1L))), snap(listOf(ev("late", 2L))))))
        assertEquals(TaskEventSyncAllStatus.RETRY, TaskEventSyncer.syncQueue(port, { true }) {})
        assertEquals(listOf("a"), port.completed)
        val drained = FakePort(ArrayDeque(listOf(snap(listOf(ev("a", 1L))), snap(emptyList()))))
        assertEquals(TaskEventSyncAllStatus.COMPLETE, TaskEventSyncer.syncQueue(drained, { true }) {})
    }

    /**
     * With the account check false from the start nothing is completed, yet the status is
     * COMPLETE.
     */
    @Test fun accountSwitchReportsCompleteSoTheOldQueueIsNotRescheduled() = runTest {
        val port = FakePort(ArrayDeque(listOf(snap(listOf(ev("a", 1L))))))
        assertEquals(TaskEventSyncAllStatus.COMPLETE, TaskEventSyncer.syncQueue(port, { false }) {})
        assertTrue(port.completed.isEmpty())
    }

    /**
     * COMPLETE succeeds, while RETRY and a corrupt queue retry. With no status, an account-change
     * exception retries, and any other exception or none at all fails.
     */
    @Test fun workerRetriesQueueStateErrorsAndCorruptQueuesButFailsOnOtherErrors() {
        assertEquals(TaskEventWorkerDecision.SUCCESS, taskEventWorkerDecision(TaskEventSyncAllStatus.COMPLETE, null))
        assertEquals(TaskEventWorkerDecision.RETRY, taskEventWorkerDecision(TaskEventSyncAllStatus.RETRY, null))
        assertEquals(TaskEventWorkerDecision.RETRY, taskEventWorkerDecision(TaskEventSyncAllStatus.CORRUPT_QUEUE(emptySet()), null))
        assertEquals(TaskEventWorkerDecision.RETRY, taskEventWorkerDecision(null, OfflineQueueAccountChangedException("x")))
        assertEquals(TaskEventWorkerDecision.FAILURE, taskEventWorkerDecision(null, IllegalArgumentException("x")))
        assertEquals(TaskEventWorkerDecision.FAILURE, taskEventWorkerDecision(null, null))
    }

    /**
     * Retryable: I/O errors, 500, 408, 429 and 401. Not retryable: 400, 404, 409 and
     * TerminalSyncException.
     */
    @Test fun retryableErrorsAreIoTimeoutsThrottlingServerErrorsAndUnauthorized() {
        for (e in listOf(IOException("x"), http(500), http(408), http(429), http(401))) assertTrue("$e", e.isRetryableOfflineSyncError())
        for (e in listOf(http(400), http(404), http(409), TerminalSyncException("x"))) assertFalse("$e", e.isRetryableOfflineSyncError())
    }

    /**
     * An HTTP error yields its body text, and a 500-character message is cut to 160.
     */
    @Test fun errorMessagePrefersTheServerBodyAndIsCappedAt160() {
        assertEquals("boom 409", http(409).toOfflineSyncErrorMessage())
        assertEquals(160, IOException("y".repeat(500)).toOfflineSyncErrorMessage().length)
    }
}
