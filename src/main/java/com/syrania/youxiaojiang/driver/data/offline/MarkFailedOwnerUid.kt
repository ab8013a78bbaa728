/*
 * Owner-key selector returning ownerUid, passed to OfflineQueueOwnerPolicy.replaceOwned in
 * MarkFailedLambda.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal object MarkFailedOwnerUid : (PendingEvidence) -> Long {
    override fun invoke(it: PendingEvidence): Long {
        return it.ownerUid
    }
}
