/*
 * Holds what is known when a queue blocker is confirmed: the account and owner, the blocker's id
 * and source, its task, detection time and count, both digests, and when it was refreshed.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

internal data class TaskQueueIntegrityConfirmation(
    val accountSession: DriverAccountSession,
    val ownerUid: Long,
    val blockerId: String,
    val source: TaskEventQueueCorruptSource,
    val taskId: Long?,
    val blockerDetectedAt: Long,
    val blockerOccurrences: Int,
    val sourceDigest: String?,
    val topLevel: Boolean,
    val overflow: Boolean,
    val authoritativeDigest: String,
    val refreshedAt: Long
)
