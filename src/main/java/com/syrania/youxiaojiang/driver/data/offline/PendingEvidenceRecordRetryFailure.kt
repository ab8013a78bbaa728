/*
 * Records one more failed upload attempt and its error on a pending evidence item, keeping the
 * item's place in the queue.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

private class PendingEvidenceRecordRetryFailure(
    private val appCtx: Context,
    private val id: Long,
    private val ownerUid: Long,
    private val error: String
) : () -> Unit {
    override fun invoke() {
        val latest = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        val updated = latest.map {
            // Both id and owner must match. If nothing matches, the list is saved back unchanged.
            if (it.id == id && it.ownerUid == ownerUid) {
                it.copy(attempts = it.attempts + 1, lastError = error)
            } else {
                it
            }
        }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", updated)
    }
}
