/*
 * Removes the failed entry with this id and owner and returns it. If there is none, it returns
 * null and writes nothing.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class DiscardFailedRemovedAction(
    private val appCtx: Context,
    private val id: Long,
    private val ownerUid: Long,
) : () -> PendingEvidence? {
    override fun invoke(): PendingEvidence? {
        val list = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        val target = list.firstOrNull { it.id == id && it.ownerUid == ownerUid } ?: return null
        // Filters on the same keys, so duplicates with that id and owner are removed too.
        val remaining = list.filterNot { it.id == id && it.ownerUid == ownerUid }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "failed_evidence", remaining)
        return target
    }
}
