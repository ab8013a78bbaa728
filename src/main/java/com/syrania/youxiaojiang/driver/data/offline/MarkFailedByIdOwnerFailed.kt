/*
 * Owner-key selector returning ownerUid, passed to OfflineQueueOwnerPolicy.owned in
 * MarkFailedByIdLambda.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal object MarkFailedByIdOwnerFailed : (PendingEvidence) -> Long {
    override fun invoke(it: PendingEvidence): Long {
        return it.ownerUid
    }
}
