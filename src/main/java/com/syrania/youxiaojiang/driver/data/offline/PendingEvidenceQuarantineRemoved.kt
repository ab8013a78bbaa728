/*
 * Moves one ownerless pending evidence item into the failed queue under the given owner. It reads
 * the pending list and rewrites the matched item with a higher retry count and an error message.
 * It then saves the trimmed pending list and swaps this owner's failed entries that share the
 * item's business key for the rewritten one.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

private class PendingEvidenceQuarantineRemoved(
    private val appCtx: Context,
    private val ownerUid: Long,
    private val id: Long
) : () -> List<PendingEvidence> {
    override fun invoke(): List<PendingEvidence> {
        val pending = PendingEvidenceQueue.loadListUnlocked(appCtx, "pending_evidence")
        // Only an item with this id and a non-positive ownerUid qualifies. If none exists, nothing
        // is saved and the result is empty.
        val quarantined = pending.firstOrNull { it.id == id && it.ownerUid <= 0L } ?: return emptyList()
        // 保留前几项，其后的字段统一重置
        val legacy = quarantined.copy(
            quarantined.id,
            ownerUid,
            quarantined.component3(),
            quarantined.component4(),
            quarantined.component5(),
            null,
            null,
            null,
            0.0,
            0.0,
            0L,
            Float.NaN,
            true,
            attempts = quarantined.attempts + 1,
            lastError = "旧版匿名凭证无法确认拍摄账号，请返回任务重新拍摄"
        )
        // Removes every item that meets the same test, not just the first one found.
        val remainingPending = pending.filterNot { it.id == id && it.ownerUid <= 0L }
        PendingEvidenceQueue.saveListUnlocked(appCtx, "pending_evidence", remainingPending)
        val failed = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        val sameBusinessFailed = failed.filter {
            it.ownerUid == ownerUid && EvidenceSyncPolicy.sameBusinessKey(it, legacy)
        }
        // Older failed entries for this owner and business key are dropped, so the rewritten item
        // is the only one left for that key.
        val remainingFailed = failed.filterNot(sameBusinessFailed::contains)
        // The rewritten item is appended at the end, with attempts one above the quarantined
        // item's count, e.g. 2 becomes 3.
        PendingEvidenceQueue.saveListUnlocked(appCtx, "failed_evidence", remainingFailed + legacy)
        // 返回被显式隔离的旧凭证和同一上传业务键的旧失败项。
        return listOf(quarantined) + sameBusinessFailed
    }
}
