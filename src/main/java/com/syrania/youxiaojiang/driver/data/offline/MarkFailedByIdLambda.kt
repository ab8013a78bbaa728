/*
 * Moves one pending item, matched by both id and owner, into the failed queue with one more
 * attempt and the error recorded. If no pending item matches, nothing is written. Only the owner's
 * share of the failed queue is rebuilt, then merged back through
 * OfflineQueueOwnerPolicy.replaceOwned.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class MarkFailedByIdLambda(
    private val appCtx: Context,
    private val errorMessage: String,
    private val ownerUid: Long,
    private val id: Long
) : () -> Unit {
    override fun invoke() {
        val pendingItems = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        val item = pendingItems.firstOrNull { it.id == id && it.ownerUid == ownerUid } ?: return
        val nextPending = pendingItems.filterNot { it.id == id && it.ownerUid == ownerUid }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", nextPending)
        val allFailed = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        val failedItem = item.copy(
            attempts = item.attempts + 1,
            lastError = errorMessage
        )
        // Older failures with the same id or the same business key are dropped, so the newest
        // failure replaces them.
        val existing = OfflineQueueOwnerPolicy.owned(
            allFailed,
            ownerUid,
            MarkFailedByIdOwnerFailed
        ).filterNot { it.id == id || EvidenceSyncPolicy.sameBusinessKey(it, failedItem) }
        // The new failure is appended last, so takeLast(50) always keeps it; with 50 existing
        // entries, the oldest one is dropped.
        val nextFailed = existing + failedItem
        PendingEvidenceQueue.saveListUnlocked(
            appCtx,
            "failed_evidence",
            OfflineQueueOwnerPolicy.replaceOwned(
                allFailed,
                ownerUid,
                nextFailed.takeLast(50),
                MarkFailedByIdOwnerUid
            )
        )
    }
}
