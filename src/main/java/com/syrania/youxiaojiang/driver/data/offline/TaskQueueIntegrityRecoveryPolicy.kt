/*
 * Turns a queue integrity blocker into a time-limited confirmation after a server refresh, then
 * later checks that the confirmation still matches before allowing a resolve.
 * afterAuthoritativeRefresh must run first. It copies the blocker's fields together with the
 * account session and server digest. permitsResolve compares each copied field with the current
 * blocker, so any change to the blocker, session, owner or digest in between refuses the resolve.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import kotlin.text.Regex

internal object TaskQueueIntegrityRecoveryPolicy {
    /**
     * Two minutes, 120000 ms: a confirmation refreshed at 1000 still permits a resolve at 121000
     * but not at 121001.
     */
    private const val MAX_REFRESHED_CONFIRMATION_AGE_MS = 2 * 60_000L

    fun afterAuthoritativeRefresh(
        blocker: TaskEventQueueIntegrityBlocker,
        ownerUid: Long,
        authoritativeDigest: String,
        accountSession: DriverAccountSession,
        refreshedAt: Long = System.currentTimeMillis()
    ): TaskQueueIntegrityConfirmation {
        // Throws IllegalArgumentException unless the session is logged in as the same positive
        // owner that the blocker applies to.
        require(accountSession.loggedIn && ownerUid > 0L &&
            accountSession.ownerUid == ownerUid && blocker.appliesTo(ownerUid)) {
            "损坏记录归属或账号会话无效"
        }
        require(refreshedAt > 0L) { "服务端刷新时间无效" }
        // Only exactly 64 lowercase hex characters pass, so uppercase or shorter digests throw.
        require(authoritativeDigest.matches(Regex("[0-9a-f]{64}"))) { "服务端快照摘要无效" }
        // Snapshots the blocker's identifying fields so permitsResolve can detect any later change
        // to the blocker.
        return TaskQueueIntegrityConfirmation(
            accountSession = accountSession,
            ownerUid = ownerUid,
            blockerId = blocker.id,
            source = blocker.source,
            taskId = blocker.taskId,
            blockerDetectedAt = blocker.detectedAt,
            blockerOccurrences = blocker.occurrences,
            sourceDigest = blocker.sourceDigest,
            topLevel = blocker.topLevel,
            overflow = blocker.overflow,
            authoritativeDigest = authoritativeDigest,
            refreshedAt = refreshedAt
        )
    }

    fun permitsResolve(
        blocker: TaskEventQueueIntegrityBlocker,
        confirmation: TaskQueueIntegrityConfirmation,
        currentOwnerUid: Long,
        currentAuthoritativeDigest: String = confirmation.authoritativeDigest,
        currentAccountSession: DriverAccountSession = confirmation.accountSession,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // With the defaults, the digest and session comparisons are trivially equal unless callers
        // pass current values. A nowMillis earlier than refreshedAt refuses.
        return currentOwnerUid > 0L &&
            confirmation.accountSession == currentAccountSession &&
            currentAccountSession.loggedIn &&
            currentAccountSession.ownerUid == currentOwnerUid &&
            confirmation.ownerUid == currentOwnerUid &&
            blocker.appliesTo(currentOwnerUid) &&
            blocker.id == confirmation.blockerId &&
            blocker.source == confirmation.source &&
            blocker.taskId == confirmation.taskId &&
            blocker.detectedAt == confirmation.blockerDetectedAt &&
            blocker.occurrences == confirmation.blockerOccurrences &&
            blocker.sourceDigest == confirmation.sourceDigest &&
            blocker.topLevel == confirmation.topLevel &&
            blocker.overflow == confirmation.overflow &&
            confirmation.authoritativeDigest == currentAuthoritativeDigest &&
            currentAuthoritativeDigest.matches(Regex("[0-9a-f]{64}")) &&
            nowMillis >= confirmation.refreshedAt &&
            nowMillis - confirmation.refreshedAt <= MAX_REFRESHED_CONFIRMATION_AGE_MS
    }
}
