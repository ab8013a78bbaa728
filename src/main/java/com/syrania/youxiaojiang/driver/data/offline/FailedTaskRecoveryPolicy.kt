/*
 * Guards the discarding of a failed task event with a short-lived confirmation.
 * afterAuthoritativeRefresh checks the session, owner and digest, then snapshots the event's
 * identity with the server digest and refresh time. permitsDiscard later allows the discard only
 * while the session, owner, event identity, attempt count and digest all still match and the TTL
 * has not run out.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

object FailedTaskRecoveryPolicy {
    /**
     * Two minutes. A confirmation refreshed at 1,000 still permits discard at 121,000 but not at
     * 121,001.
     */
    const val CONFIRMATION_TTL_MILLIS = 120_000L

    fun afterAuthoritativeRefresh(
        failedEvent: PendingTaskEvent,
        authoritativeStatus: String?,
        authoritativeDigest: String,
        accountSession: DriverAccountSession,
        refreshedAt: Long = System.currentTimeMillis()
    ): FailedTaskDiscardConfirmation {
        // Throws IllegalArgumentException unless the session is logged in and the event's positive
        // owner uid equals the session's.
        require(
            accountSession.loggedIn &&
                failedEvent.ownerUid > 0L &&
                accountSession.ownerUid == failedEvent.ownerUid
        ) { "失败记录归属或账号会话无效" }
        require(refreshedAt > 0L) { "服务端刷新时间无效" }
        // Exactly 64 lowercase hex characters; uppercase or shorter values are rejected.
        require(authoritativeDigest.matches(Regex("[0-9a-f]{64}"))) {
            "服务端快照摘要无效"
        }
        // The attempts count is captured, so if the event's attempts change afterwards,
        // permitsDiscard rejects this confirmation.
        return FailedTaskDiscardConfirmation(
            accountSession = accountSession,
            ownerUid = failedEvent.ownerUid,
            failedEventId = failedEvent.id,
            taskId = failedEvent.taskId,
            action = failedEvent.type,
            requestId = failedEvent.requestId,
            attempts = failedEvent.attempts,
            authoritativeStatus = authoritativeStatus,
            authoritativeDigest = authoritativeDigest,
            refreshedAt = refreshedAt
        )
    }

    /** 登录会话、归属与失败事件身份均与确认一致，摘要未变且确认仍在有效期内时才允许放弃。 */
    fun permitsDiscard(
        failedEvent: PendingTaskEvent,
        confirmation: FailedTaskDiscardConfirmation,
        currentOwnerUid: Long,
        currentAuthoritativeDigest: String = confirmation.authoritativeDigest,
        currentAccountSession: DriverAccountSession = confirmation.accountSession,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean =
        currentOwnerUid > 0L &&
            confirmation.accountSession == currentAccountSession &&
            currentAccountSession.loggedIn &&
            currentAccountSession.ownerUid == currentOwnerUid &&
            failedEvent.ownerUid == currentOwnerUid &&
            confirmation.ownerUid == currentOwnerUid &&
            failedEvent.id == confirmation.failedEventId &&
            failedEvent.taskId == confirmation.taskId &&
            failedEvent.type == confirmation.action &&
            failedEvent.requestId == confirmation.requestId &&
            failedEvent.attempts == confirmation.attempts &&
            confirmation.authoritativeDigest == currentAuthoritativeDigest &&
            currentAuthoritativeDigest.matches(Regex("[0-9a-f]{64}")) &&
            nowMillis >= confirmation.refreshedAt &&
            nowMillis - confirmation.refreshedAt <= CONFIRMATION_TTL_MILLIS
}
