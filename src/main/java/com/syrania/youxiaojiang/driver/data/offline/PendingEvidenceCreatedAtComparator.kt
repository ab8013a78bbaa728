/*
 * Orders pending evidence oldest first by comparing createdAt values with compareValues.
 */
package com.syrania.youxiaojiang.driver.data.offline

import java.util.Comparator

private class PendingEvidenceCreatedAtComparator : Comparator<PendingEvidence> {
    override fun compare(o1: PendingEvidence, o2: PendingEvidence): Int =
        compareValues(o1.createdAt, o2.createdAt)
}
