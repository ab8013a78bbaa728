/*
 * Marks one pending entry, matched by id and owner, for a fresh upload: it clears the uploaded URL
 * and receipt token, adds one attempt, records the error and saves the whole pending list back.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class ClearExpiredReceiptForRetryAction(
    private val appCtx: Context,
    private val id: Long,
    private val ownerUid: Long,
    private val error: String,
) : () -> Unit {
    override fun invoke() {
        val pending = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        // Drops the stored receipt so the next sync requests a fresh one.
        val updated = pending.map {
            // Other entries pass through unchanged, and with no match the list is saved as it was.
            if (it.id == id && it.ownerUid == ownerUid) {
                it.copy(uploadedUrl = null, uploadReceiptToken = null, attempts = it.attempts + 1, lastError = error)
            } else {
                it
            }
        }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", updated)
    }
}
