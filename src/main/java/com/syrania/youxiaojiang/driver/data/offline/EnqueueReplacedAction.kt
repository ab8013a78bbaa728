/*
 * Enqueues an item as pending under the current owner. It first drops that owner's entries that
 * share its id or business key from both the pending and failed lists, then returns the dropped
 * entries.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class EnqueueReplacedAction(
    private val item: PendingEvidence,
    private val appCtx: Context,
) : () -> List<PendingEvidence> {
    override fun invoke(): List<PendingEvidence> {
        // The owner comes from requireCurrentOwnerUid, which overrides the item's own ownerUid.
        val uid = OfflineQueuePersistence.requireCurrentOwnerUid()
        val replacement = item.copy(ownerUid = uid)
        val pending = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        val removedPending = pending.filter {
            it.ownerUid == uid && (it.id == replacement.id || EvidenceSyncPolicy.sameBusinessKey(it, replacement))
        }
        val pendingWithoutBusinessConflicts = pending.filterNot { it in removedPending }
        // The replacement goes to the end of the list. For example, pending [A, B], where B
        // conflicts, becomes [A, replacement].
        val nextPending = pendingWithoutBusinessConflicts + replacement
        val failed = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        // 业务键去重只下沉到当前 owner，避免另一位司机的本地凭证被误清理。
        val removedFailed = failed.filter {
            it.ownerUid == uid && (it.id == replacement.id || EvidenceSyncPolicy.sameBusinessKey(it, replacement))
        }
        val nextFailed = failed.filterNot { it in removedFailed }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "failed_evidence", nextFailed)
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", nextPending)
        return removedPending + removedFailed
    }
}
