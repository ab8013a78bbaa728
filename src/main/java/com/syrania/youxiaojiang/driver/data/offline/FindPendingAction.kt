/*
 * Looks up a pending entry by id and owner and returns the first match or null. Nothing is
 * written.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class FindPendingAction(
    private val ctx: Context,
    private val id: Long,
    private val ownerUid: Long,
) : () -> PendingEvidence? {
    override fun invoke(): PendingEvidence? {
        val list = PendingEvidenceQueue.loadListUnlocked(ctx.applicationContext, "pending_evidence")
        return list.firstOrNull { it.id == id && it.ownerUid == ownerUid }
    }
}
