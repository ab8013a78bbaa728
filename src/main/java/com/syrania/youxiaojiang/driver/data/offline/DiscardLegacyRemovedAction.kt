/*
 * Removes entries with the given id and a zero or negative ownerUid from both the pending and
 * failed lists, and returns all of them.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class DiscardLegacyRemovedAction(
    private val appCtx: Context,
    private val id: Long,
) : () -> List<PendingEvidence> {
    override fun invoke(): List<PendingEvidence> {
        val pending = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        val failed = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        // Entries with a positive ownerUid and the same id are kept. A match in both lists shows
        // up twice in the result.
        val targets = (pending + failed).filter { it.id == id && it.ownerUid <= 0L }
        // Both lists are rewritten only when something matched.
        if (targets.isNotEmpty()) {
            PendingEvidenceQueue.saveListUnlocked(
                appCtx,
                "pending_evidence",
                pending.filterNot { it.id == id && it.ownerUid <= 0L },
            )
            PendingEvidenceQueue.saveListUnlocked(
                appCtx,
                "failed_evidence",
                failed.filterNot { it.id == id && it.ownerUid <= 0L },
            )
        }
        return targets
    }
}
