/*
 * Sorts evidence ascending by createdAt, so the earliest-created entry comes first.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal class CreatedAtComparator : Comparator<PendingEvidence> {
    override fun compare(left: PendingEvidence, right: PendingEvidence): Int =
        compareValues(left.createdAt, right.createdAt)
}
