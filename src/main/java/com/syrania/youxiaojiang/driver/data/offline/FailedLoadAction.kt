package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class FailedLoadAction(
    private val ctx: Context,
    private val ownerUid: Long?,
) : () -> List<PendingEvidence> {
    /**
     * A null ownerUid is handed unchanged to OfflineQueueOwnerPolicy.owned to decide.
     */
    override fun invoke(): List<PendingEvidence> {
        return OfflineQueueOwnerPolicy.owned(
            PendingEvidenceQueue.loadListUnlocked(ctx.applicationContext, "failed_evidence"),
            ownerUid,
            FailedOwnerUidSelector,
        )
    }
}
