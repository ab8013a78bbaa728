/*
 * Checks TaskActionSyncPolicy.evaluate, which looks at one task's pending events, failed events
 * and queue integrity blockers. It returns a kind, the event involved, an optional note and
 * whether progress is blocked. The order under test is: any integrity blocker gives CORRUPT
 * whatever the task, a pending cancel beats a failure, a failure beats other pending events, a
 * pending event gives PENDING, and otherwise the result is CLEAR. It also checks
 * authoritativeTaskStateDigest.
 */
package com.syrania.youxiaojiang.driver.data.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which local state locks a task's fulfilment buttons. */
class TaskActionSyncPolicyTest {
    private fun ev(id: String, task: Long, type: String, error: String? = null) =
        PendingTaskEvent(id = id, ownerUid = 7L, taskId = task, type = type, createdAt = 1L, lastError = error)

    @Test fun integrityBlockerLocksEveryTask() {
        val blocker = TaskEventQueueIntegrityBlocker("b", TaskEventQueueCorruptSource.PENDING, null, null, "r", 1L)
        // The blocker names no task, yet task 5 with no events of its own is still blocked.
        val state = TaskActionSyncPolicy.evaluate(5L, emptyList(), emptyList(), listOf(blocker))
        assertEquals(TaskActionSyncKind.CORRUPT, state.kind)
        assertTrue(state.blocksProgress)
    }

    @Test fun pendingCancelOutranksAnEarlierFailure() {
        // Task 1 has a pending start, a pending cancel and a failed start, and the cancel's id is
        // reported.
        val state = TaskActionSyncPolicy.evaluate(1L, listOf(ev("s", 1L, "start"), ev("c", 1L, "cancel")), listOf(ev("f", 1L, "start")))
        assertEquals(TaskActionSyncKind.PENDING, state.kind)
        assertEquals("c", state.eventId)
    }

    @Test fun failureOutranksOtherPendingEventsAndShowsTheServerReason() {
        val state = TaskActionSyncPolicy.evaluate(1L, listOf(ev("s", 1L, "start")), listOf(ev("f", 1L, "start", "订单已被改派")))
        assertEquals(TaskActionSyncKind.FAILED, state.kind)
        assertEquals("f", state.eventId)
        // The note carries the server message stored in lastError.
        assertTrue(state.note!!.contains("订单已被改派"))
    }

    @Test fun pendingEventLocksItsTaskAndOtherTasksStayClear() {
        val pending = listOf(ev("s", 1L, "start"))
        assertEquals(TaskActionSyncKind.PENDING, TaskActionSyncPolicy.evaluate(1L, pending, emptyList()).kind)
        // Events of tasks 1 and 3 do not affect task 2.
        val other = TaskActionSyncPolicy.evaluate(2L, pending, listOf(ev("f", 3L, "start")))
        assertEquals(TaskActionSyncKind.CLEAR, other.kind)
        assertFalse(other.blocksProgress)
    }

    @Test fun authoritativeDigestIgnoresOrderAndSurroundingSpaces() {
        // Neither the order of pairs nor spaces around a state change the result, which is 64
        // lowercase hex characters; a different state changes it.
        val digest = authoritativeTaskStateDigest(listOf(2L to "picked", 1L to " accepted "))
        assertEquals(digest, authoritativeTaskStateDigest(listOf(1L to "accepted", 2L to "picked")))
        assertTrue(digest.matches(Regex("[0-9a-f]{64}")))
        assertFalse(digest == authoritativeTaskStateDigest(listOf(1L to "accepted", 2L to "arrived")))
    }
}
