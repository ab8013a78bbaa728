/*
 * Moves a given item from the pending queue to the failed queue, recording the error and one more
 * attempt. Unlike MarkFailedByIdLambda, it writes even when the item is not pending. It also
 * copies the passed item, not the stored one, and drops older failures only by id, not by business
 * key.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class MarkFailedLambda(
    private val appCtx: Context,
    private val ownerUid: Long,
    private val item: PendingEvidence,
    private val errorMessage: String
) : () -> Unit {
    override fun invoke() {
        val pending = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
            .filterNot { it.id == item.id && it.ownerUid == ownerUid }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", pending)
        val allFailed = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        val existing = OfflineQueueOwnerPolicy.owned(
            allFailed,
            ownerUid,
            MarkFailedOwnerFailed
        )
            .filterNot { it.id == item.id }
        val nextFailed = existing + item.copy(
            attempts = item.attempts + 1,
            lastError = errorMessage
        )
        // Keeps only the owner's newest 50 failures; the new item is appended last, so it is never
        // dropped.
        val capped = nextFailed.takeLast(50)
        PendingEvidenceQueue.saveListUnlocked(
            appCtx,
            "failed_evidence",
            OfflineQueueOwnerPolicy.replaceOwned(
                allFailed,
                ownerUid,
                capped,
                MarkFailedOwnerUid
            )
        )
    }
}
