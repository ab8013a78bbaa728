/*
 * Builds the list of evidence a sync pass should upload for one owner. Failed entries whose
 * ownerUid is zero or negative are first moved out of the failed queue and added to the pending
 * queue, skipping any whose id is already pending. The pending queue is then reread and filtered
 * to the owner's items plus those without a positive ownerUid.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class LoadForSyncLambda(
    private val ctx: Context,
    private val ownerUid: Long
) : () -> List<PendingEvidence> {
    override fun invoke(): List<PendingEvidence> {
        val appCtx = ctx.applicationContext

        // 同步扫描前把旧队列中的失败证据重新提升为待上传证据。
        val allFailed = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        val failed = allFailed
            .filter { it.ownerUid <= 0L }
        if (failed.isNotEmpty()) {
            PendingEvidenceQueue.saveListUnlocked(
                appCtx,
                "failed_evidence",
                allFailed.filter { it.ownerUid > 0L }
            )
            val pending = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
            val pendingIds = pending.mapTo(mutableSetOf()) { it.id }
            // Matching by id keeps an item that is already pending from being queued twice.
            val toRetry = failed.filter { it.id !in pendingIds }

            // Sorting by createdAt puts retried items back into creation order instead of at the
            // tail.
            PendingEvidenceQueue.saveListUnlocked(
                appCtx,
                "pending_evidence",
                (pending + toRetry).sortedBy { it.createdAt }
            )
        }

        return PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
            .filter { it.ownerUid == ownerUid || it.ownerUid <= 0L }
    }
}
