/*
 * Removes a synced item from the pending list and returns the stored copy. It does this only while
 * that copy still matches the given item by id, owner, task, type and request id. Otherwise it
 * throws OfflineQueueStateException and writes nothing.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class CompleteSyncRemovedAction(
    private val ctx: Context,
    private val item: PendingEvidence,
) : () -> PendingEvidence {
    override fun invoke(): PendingEvidence {
        val list = PendingEvidenceQueue.loadListUnlocked(ctx, "pending_evidence")
        val current = list.firstOrNull { it.id == item.id && it.ownerUid == item.ownerUid }
            ?: throw OfflineQueueStateException("凭证状态已变化，照片已保留，请重试")
        if (current.taskId != item.taskId || current.type != item.type || current.requestId != item.requestId) {
            throw OfflineQueueStateException("凭证状态已变化，照片已保留，请重试")
        }
        val remaining = list.filterNot { it.id == current.id && it.ownerUid == current.ownerUid }
        PendingEvidenceQueue.saveListUnlocked(ctx, "pending_evidence", remaining)
        return current
    }
}
