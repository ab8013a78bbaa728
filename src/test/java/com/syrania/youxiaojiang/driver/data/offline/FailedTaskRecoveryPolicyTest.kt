/*
 * Checks that a confirmation from afterAuthoritativeRefresh authorises discarding a failed
 * PendingTaskEvent, or resolving a TaskEventQueueIntegrityBlocker, only while nothing it was built
 * from has changed. The confirmation captures the event or blocker, a 64-character hex digest of
 * server task state, the session and the refresh time. The permit checks compare each of these
 * against current values. The shared confirmation is taken at 1_000 ms, and the permits helper
 * varies one input at a time against it.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Discarding a failed task event, or resolving an integrity blocker, needs a fresh server check. */
class FailedTaskRecoveryPolicyTest {
    private val session = DriverAccountSession(7L, 2L, "f".repeat(64), "driver", true)
    private val digest = "0".repeat(64)
    private val failed = PendingTaskEvent(id = "f", ownerUid = 7L, taskId = 3L, type = "start", createdAt = 1L, attempts = 2)
    private val confirmation = FailedTaskRecoveryPolicy.afterAuthoritativeRefresh(failed, "picked", digest, session, refreshedAt = 1_000L)

    /**
     * The defaults reproduce the confirmed state exactly, so each test overrides just one argument
     * to show which change voids the permit.
     */
    private fun permits(event: PendingTaskEvent = failed, now: Long = 1_000L, digestNow: String = digest, sessionNow: DriverAccountSession = session) =
        FailedTaskRecoveryPolicy.permitsDiscard(event, confirmation, 7L, digestNow, sessionNow, now)

    @Test fun confirmationIsRefusedForAnotherOwnerOrAMalformedDigest() {
        for (call in listOf<() -> Unit>(
            { FailedTaskRecoveryPolicy.afterAuthoritativeRefresh(failed.copy(ownerUid = 8L), null, digest, session) },
            { FailedTaskRecoveryPolicy.afterAuthoritativeRefresh(failed, null, digest, session.copy(loggedIn = false)) },
            { FailedTaskRecoveryPolicy.afterAuthoritativeRefresh(failed, null, digest.uppercase().replace('0', 'A'), session) },
        )) {
            try { call(); fail("confirmed") } catch (_: IllegalArgumentException) {}
        }
    }

    @Test fun discardIsAllowedWithinTwoMinutesOfTheRefresh() {
        // The window is inclusive: a refresh at 1_000 plus 120_000 ms allows 121_000 and refuses
        // 121_001, and a time before the refresh is refused too.
        assertTrue(permits(now = 121_000L))
        assertFalse(permits(now = 121_001L))
        assertFalse("clock moved back", permits(now = 999L))
    }

    @Test fun discardIsVoidedOnceTheEventWasRetried() {
        // A higher attempt count, or a request id assigned since the confirmation, shows the event
        // was sent again.
        assertFalse(permits(event = failed.copy(attempts = 3)))
        assertFalse(permits(event = failed.copy(requestId = "0f8fad5b-d9cb-469f-a165-70867728950e")))
    }

    @Test fun discardIsVoidedWhenTheServerStateOrSessionChanged() {
        assertFalse(permits(digestNow = "1".repeat(64)))
        // A different digest means the server state moved, and a new session generation means a
        // different login.
        assertFalse(permits(sessionNow = session.copy(generation = 3L)))
    }

    @Test fun integrityResolveIsVoidedByAnyChangeToTheBlocker() {
        val blocker = TaskEventQueueIntegrityBlocker("b", TaskEventQueueCorruptSource.PENDING, null, null, "r", 5L)
        val confirm = TaskQueueIntegrityRecoveryPolicy.afterAuthoritativeRefresh(blocker, 7L, digest, session, refreshedAt = 1_000L)
        assertTrue(TaskQueueIntegrityRecoveryPolicy.permitsResolve(blocker, confirm, 7L, nowMillis = 2_000L))
        // Any field change in the blocker, here its occurrence count, voids the resolve, and the
        // same two-minute window applies.
        assertFalse(TaskQueueIntegrityRecoveryPolicy.permitsResolve(blocker.copy(occurrences = 2), confirm, 7L, nowMillis = 2_000L))
        assertFalse(TaskQueueIntegrityRecoveryPolicy.permitsResolve(blocker, confirm, 7L, nowMillis = 121_001L))
    }

    @Test fun integrityConfirmationIsRefusedForABlockerOfAnotherOwner() {
        val theirs = TaskEventQueueIntegrityBlocker("b", TaskEventQueueCorruptSource.PENDING, 8L, null, "r", 5L)
        try {
            TaskQueueIntegrityRecoveryPolicy.afterAuthoritativeRefresh(theirs, 7L, digest, session)
            fail("confirmed")
        } catch (_: IllegalArgumentException) {}
    }
}
