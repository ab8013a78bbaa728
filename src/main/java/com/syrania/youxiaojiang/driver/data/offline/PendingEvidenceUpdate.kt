/*
 * Replaces a pending evidence item in place with a new version, matched by the new item's id and
 * the given owner.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

private class PendingEvidenceUpdate(
    private val appCtx: Context,
    private val item: PendingEvidence,
    private val ownerUid: Long
) : () -> Unit {
    override fun invoke() {
        val list = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        // If no entry matches, nothing is added and the list is saved unchanged.
        val updated = list.map { if (it.id == item.id && it.ownerUid == ownerUid) item else it }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", updated)
    }
}
