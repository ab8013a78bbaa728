/*
 * Deletes one owner's pending evidence item by id and saves the rest of the pending queue.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

private class PendingEvidenceRemove(
    private val appCtx: Context,
    private val id: Long,
    private val ownerUid: Long
) : () -> Unit {
    override fun invoke() {
        val list = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        // An item with the same id under another owner stays in the queue.
        val remaining = list.filterNot { it.id == id && it.ownerUid == ownerUid }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", remaining)
    }
}
