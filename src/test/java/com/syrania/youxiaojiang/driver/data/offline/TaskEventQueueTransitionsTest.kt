/*
 * Exercises the pure TaskEventQueueTransitions functions. Each takes a TaskEventQueueState of
 * pending and failed lists plus the acting owner uid and returns a new state. A confirmed cancel
 * clears its task, and failing moves an event to the failed list with one failure per owner and
 * task. retryFailed moves a failure back to pending. Another owner's events are left alone or
 * refused with IllegalArgumentException.
 */
package com.syrania.youxiaojiang.driver.data.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class TaskEventQueueTransitionsTest {
    /**
     * Builds an event for owner 7 of type start, created at 1, unless overridden; assertions
     * compare ids.
     */
    private fun ev(id: String, task: Long, type: String = "start", owner: Long = 7L, at: Long = 1L) =
        PendingTaskEvent(id = id, ownerUid = owner, taskId = task, type = type, createdAt = at)

    /**
     * Owner 7's start, the cancel itself and the failed arrived event of task 1 all go. Owner 8's
     * task 1 event and the task 2 event stay in their original order.
     */
    @Test fun confirmedCancelRemovesEveryEventOfThatTaskForTheOwnerOnly() {
        val cancel = ev("c", 1L, "cancel")
        val state = TaskEventQueueState(
            pending = listOf(ev("s", 1L), cancel, ev("o", 1L, owner = 8L), ev("t2", 2L)),
            failed = listOf(ev("f", 1L, "arrived")),
        )
        val next = TaskEventQueueTransitions.completeAuthoritativeSuccess(state, cancel, 7L)
        assertEquals(listOf("o", "t2"), next.pending.map { it.id })
        assertEquals(emptyList<PendingTaskEvent>(), next.failed)
    }

    /**
     * A confirmed start removes only its own entry; the later cancel and the failed event of the
     * same task are kept.
     */
    @Test fun confirmedOtherEventRemovesOnlyItself() {
        val start = ev("s", 1L)
        val state = TaskEventQueueState(listOf(start, ev("c", 1L, "cancel")), listOf(ev("f", 1L)))
        val next = TaskEventQueueTransitions.completeAuthoritativeSuccess(state, start, 7L)
        assertEquals(listOf("c"), next.pending.map { it.id })
        assertEquals(listOf("f"), next.failed.map { it.id })
    }

    /**
     * s moves to failed and replaces old, owner 7's earlier failure on task 1. Owner 8's and task
     * 2's failures stay, and s2 stays pending. The 300-character error is cut to 160 and attempts
     * starts at 1.
     */
    @Test fun failingMovesTheEventKeepingOneFailurePerTask() {
        val state = TaskEventQueueState(
            pending = listOf(ev("s", 1L), ev("s2", 1L, at = 2L)),
            failed = listOf(ev("old", 1L, "arrived"), ev("other", 2L), ev("theirs", 1L, owner = 8L)),
        )
        val next = TaskEventQueueTransitions.fail(state, state.pending[0], "E".repeat(300), 7L)
        assertEquals(listOf("s2"), next.pending.map { it.id })
        assertEquals(setOf("theirs", "other", "s"), next.failed.map { it.id }.toSet())
        val failed = next.failed.single { it.id == "s" }
        assertEquals(1, failed.attempts)
        assertEquals(160, failed.lastError!!.length)
    }

    /**
     * s is not in pending here; the flag removes s2, a queued start of the same task, while the
     * cancel of that task stays.
     */
    @Test fun failingWithReplaceAlsoDropsQueuedEventsOfTheSameTaskAndType() {
        val state = TaskEventQueueState(listOf(ev("s2", 1L, at = 2L), ev("c", 1L, "cancel")), emptyList())
        val next = TaskEventQueueTransitions.fail(state, ev("s", 1L), "x", 7L, replaceMatchingAction = true)
        assertEquals(listOf("c"), next.pending.map { it.id })
    }

    /**
     * Retrying s-old drops s-new, the pending start of the same task. Pending is then ordered by
     * createdAt, so s-old at 2 precedes c2 at 3.
     */
    @Test fun retryRequeuesInCreationOrderReplacingTheSameAction() {
        val state = TaskEventQueueState(
            pending = listOf(ev("s-new", 1L, at = 9L), ev("c2", 2L, "cancel", at = 3L)),
            failed = listOf(ev("s-old", 1L, at = 2L)),
        )
        val result = TaskEventQueueTransitions.retryFailed(state, "s-old", 7L)
        assertEquals(FailedTaskRetryResult.REQUEUED, result.result)
        assertEquals(listOf("s-old", "c2"), result.state.pending.map { it.id })
        assertEquals(emptyList<PendingTaskEvent>(), result.state.failed)
    }

    /**
     * An id found only in pending reports ALREADY_PENDING; an id that is only another owner's
     * failure is NOT_FOUND and the state comes back equal to the input.
     */
    @Test fun retryOfAnUnknownIdReportsWhetherItIsStillPending() {
        val state = TaskEventQueueState(listOf(ev("p", 1L)), listOf(ev("theirs", 1L, owner = 8L)))
        assertEquals(FailedTaskRetryResult.ALREADY_PENDING, TaskEventQueueTransitions.retryFailed(state, "p", 7L).result)
        val notFound = TaskEventQueueTransitions.retryFailed(state, "theirs", 7L)
        assertEquals(FailedTaskRetryResult.NOT_FOUND, notFound.result)
        assertEquals(state, notFound.state)
    }

    /**
     * fail and completeAuthoritativeSuccess refuse owner 8's event when acting as 7, and complete
     * refuses the same event when called with uid 0.
     */
    @Test fun transitionsRefuseEventsOfAnotherOwner() {
        val state = TaskEventQueueState(listOf(ev("p", 1L, owner = 8L)), emptyList())
        for (call in listOf<() -> Unit>(
            { TaskEventQueueTransitions.fail(state, state.pending[0], "x", 7L) },
            { TaskEventQueueTransitions.completeAuthoritativeSuccess(state, state.pending[0], 7L) },
            { TaskEventQueueTransitions.complete(state, "p", 0L) },
        )) {
            try { call(); fail("accepted") } catch (_: IllegalArgumentException) {}
        }
    }
}
