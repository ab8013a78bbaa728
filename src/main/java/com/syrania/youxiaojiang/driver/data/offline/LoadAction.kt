package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class LoadAction(
    private val ctx: Context,
    private val ownerUid: Long?,
) : () -> List<PendingEvidence> {
    /**
     * A null ownerUid (no session) gives an empty list, as PendingEvidenceQueue.load does.
     */
    override fun invoke(): List<PendingEvidence> {
        return OfflineQueueOwnerPolicy.owned(
            PendingEvidenceQueue.loadListUnlocked(ctx.applicationContext, "pending_evidence"),
            ownerUid ?: return emptyList(),
            LoadOwnerUidSelector,
        )
    }
}
