/*
 * Moves a failed evidence item back into the pending queue for retry. Results are reported through
 * two shared references that the caller reads afterwards: the restored image path and the pending
 * items it displaced. It returns false and leaves both references untouched when no failed item
 * matches.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import kotlin.jvm.internal.Ref

private class PendingEvidenceRetryRestored(
    private val appCtx: Context,
    private val restoredPath: Ref.ObjectRef<String?>,
    private val superseded: Ref.ObjectRef<List<PendingEvidence>>,
    private val id: Long,
    private val ownerUid: Long
) : () -> Boolean {
    override fun invoke(): Boolean {
        val failed = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        val restored = failed.firstOrNull { it.id == id && it.ownerUid == ownerUid } ?: return false
        restoredPath.element = restored.localImagePath
        PendingEvidenceQueue.saveListUnlocked(
            appCtx,
            "failed_evidence",
            failed.filterNot { it.id == id && it.ownerUid == ownerUid }
        )
        val pending = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        // Displaced items are this owner's pending entries with the same id or the same business
        // key, so only the restored entry remains for that upload.
        superseded.element = pending.filter {
            it.ownerUid == ownerUid &&
                (it.id == id || EvidenceSyncPolicy.sameBusinessKey(it, restored))
        }
        val remaining = pending.filterNot(superseded.element::contains)
        // The restored item goes to the end with its error cleared, and its attempt count is kept.
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", remaining + restored.copy(lastError = null))
        return true
    }
}
