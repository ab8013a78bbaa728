/*
 * Removes every failed entry for one owner, task and type, and returns the removed entries.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context

internal class DiscardFailedForTaskRemovedAction(
    private val appCtx: Context,
    private val ownerUid: Long,
    private val taskId: Long,
    private val type: String,
) : () -> List<PendingEvidence> {
    override fun invoke(): List<PendingEvidence> {
        val list = PendingEvidenceQueue.loadListUnlocked(appCtx, "failed_evidence")
        val target = list.filter { it.ownerUid == ownerUid && it.taskId == taskId && it.type == type }
        // Skips the write when nothing matches. Subtracting the set drops every entry equal to a
        // target.
        if (target.isNotEmpty()) {
            PendingEvidenceQueue.saveListUnlocked(appCtx, "failed_evidence", list - target.toSet())
        }
        return target
    }
}
