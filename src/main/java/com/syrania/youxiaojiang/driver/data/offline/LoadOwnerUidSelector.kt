/*
 * Returns an entry's ownerUid, used to filter pending entries by owner.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal object LoadOwnerUidSelector : (PendingEvidence) -> Long {
    override fun invoke(item: PendingEvidence): Long = item.ownerUid
}
