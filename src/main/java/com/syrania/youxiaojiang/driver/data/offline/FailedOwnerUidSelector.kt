/*
 * Returns an entry's ownerUid, used to filter failed entries by owner.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal object FailedOwnerUidSelector : (PendingEvidence) -> Long {
    override fun invoke(item: PendingEvidence): Long = item.ownerUid
}
