/*
 * Removes every pending and failed entry of one owner that shares ownedItem's id or business key.
 * It then appends ownedItem to that owner's failed queue, capped at 50, and returns the removed
 * entries. Pending is written before failed, and both are read once up front.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class PreserveSupersededLambda(
    private val appCtx: Context,
    private val ownerUid: Long,
    private val ownedItem: PendingEvidence
) : () -> List<PendingEvidence> {
    override fun invoke(): List<PendingEvidence> {
        // 移除同一证据或同一业务键的旧记录，并把当前证据保留到失败队列。
        val pending = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        val failed = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        val superseded = (pending + failed).filter { item ->
            item.ownerUid == ownerUid && (
                item.id == ownedItem.id ||
                    EvidenceSyncPolicy.sameBusinessKey(item, ownedItem)
                )
        }
        // Removal compares whole items by equality, so a pending entry is dropped only if it
        // equals one in superseded.
        val nextPending = pending.filterNot { it in superseded }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", nextPending)

        val failedForOwner = OfflineQueueOwnerPolicy.owned(
            failed,
            ownerUid,
            PreserveOwnerFailed
        )
        val strippedFailed = failedForOwner.filterNot { it in superseded }
        // ownedItem is appended even if it was never queued, and its attempts and lastError are
        // kept as given.
        val nextFailed = (strippedFailed + ownedItem).takeLast(50)
        PendingEvidenceQueue.saveListUnlocked(
            appCtx,
            "failed_evidence",
            OfflineQueueOwnerPolicy.replaceOwned(
                failed,
                ownerUid,
                nextFailed,
                PreserveOwnerUid
            )
        )
        // The result can hold both a pending and a failed copy of the same evidence.
        return superseded
    }
}
