/*
 * Checks that the integrity blocker index survives an encode and decode round trip. It also checks
 * that one malformed entry makes decodeResult reject the whole index. Two compaction policies keep
 * stored data bounded: TaskEventQueueIntegrityCapacityPolicy folds an owner's oldest blockers into
 * one overflow record. TaskEventQueueCapacityPolicy trims the failed list and reports a blocker
 * for each owner who lost events.
 */
package com.syrania.youxiaojiang.driver.data.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The blocker index codec and the two capacity rules that keep the queue bounded. */
class TaskEventQueueIntegrityCodecTest {
    /**
     * Sixty-four lowercase hex characters, the digest shape the codec accepts; the uppercase form
     * of the same value is rejected further down.
     */
    private val digest = "ab".repeat(32)

    /**
     * Builds a PENDING-source blocker scoped to owner 7 and task 11, detected at 5 and seen once,
     * so each test overrides only the field it exercises.
     */
    private fun blocker(id: String, owner: Long? = 7L, task: Long? = 11L, at: Long = 5L, occurrences: Int = 1) =
        TaskEventQueueIntegrityBlocker(id, TaskEventQueueCorruptSource.PENDING, owner, task, "坏记录", at, occurrences)

    /**
     * Pairs a scoped blocker with a global top-level one, so the null owner and task must come
     * back as null, compared by data-class equality.
     */
    @Test fun roundTripKeepsNullOwnersAndDigests() {
        val items = listOf(
            blocker("a"),
            blocker("b", owner = null, task = null).copy(topLevel = true, sourceDigest = digest),
        )
        val decoded = TaskEventQueueIntegrityCodec.decodeResult(TaskEventQueueIntegrityCodec.encode(items))
        assertFalse(decoded.indexCorrupt)
        assertEquals(items, decoded.items)
    }

    @Test fun oneInvalidEntryRejectsTheWholeIndex() {
        // Strips the brackets off a valid one-element array so the entry can be spliced into
        // hand-made arrays or edited key by key.
        val ok = TaskEventQueueIntegrityCodec.encode(listOf(blocker("a"))).removeSurrounding("[", "]")
        // Each entry breaks one rule: a task without an owner, a repeated id, a quoted number, a
        // blank reason, top level without a digest, an omitted key, an uppercase digest and an id
        // containing a slash.
        val invalid = listOf(
            TaskEventQueueIntegrityCodec.encode(listOf(blocker("b", owner = null, task = 11L))), // task without owner
            "[$ok,$ok]", // duplicate id
            "[" + ok.replace("\"occurrences\":1", "\"occurrences\":\"1\"") + "]",
            "[" + ok.replace("\"reason\":\"坏记录\"", "\"reason\":\" \"") + "]",
            "[" + ok.replace("\"topLevel\":false", "\"topLevel\":true") + "]", // top level without digest
            "[" + ok.replace("\"ownerUid\":7,", "") + "]", // missing key, even though null is allowed
            TaskEventQueueIntegrityCodec.encode(listOf(blocker("c").copy(sourceDigest = digest.uppercase()))),
            TaskEventQueueIntegrityCodec.encode(listOf(blocker("d/e"))),
        )
        for (raw in invalid) {
            val decoded = TaskEventQueueIntegrityCodec.decodeResult(raw)
            assertTrue(raw, decoded.indexCorrupt)
            // The rejected index becomes one INTEGRITY_INDEX marker, and appliesTo with an
            // unrelated uid shows the marker is not scoped to owner 7.
            val marker = decoded.items.single()
            assertEquals(TaskEventQueueCorruptSource.INTEGRITY_INDEX, marker.source)
            assertTrue("the marker locks every account", marker.appliesTo(12345L))
        }
    }

    /**
     * A QUARANTINE-source blocker is valid only without owner and task; the same top-level record
     * scoped to owner 7 and task 11 marks the index corrupt.
     */
    @Test fun metadataBlockersMustBeGlobalAndTopLevel() {
        val scoped = blocker("m").copy(source = TaskEventQueueCorruptSource.QUARANTINE, topLevel = true, sourceDigest = digest)
        assertTrue(TaskEventQueueIntegrityCodec.decodeResult(TaskEventQueueIntegrityCodec.encode(listOf(scoped))).indexCorrupt)
        val global = scoped.copy(ownerUid = null, taskId = null)
        assertFalse(TaskEventQueueIntegrityCodec.decodeResult(TaskEventQueueIntegrityCodec.encode(listOf(global))).indexCorrupt)
    }

    /**
     * Owner 7 has 130 blockers detected at 1 to 130 and a limit of 128 records. The 127 newest (b4
     * to b130) stay, and b1 to b3 fold into the overflow record, giving occurrences 3 and
     * detectedAt 3, the time of b3. Owner 8's blocker is untouched.
     */
    @Test fun anOwnersBlockersAreFoldedIntoOneOverflowRecordBeyond128() {
        val other = blocker("other", owner = 8L)
        val mine = (1..130).map { blocker("b$it", at = it.toLong()) }
        val compacted = TaskEventQueueIntegrityCapacityPolicy.compact(mine + other)
        val own = compacted.filter { it.ownerUid == 7L }
        assertEquals(128, own.size)
        val overflow = own.single { it.overflow }
        assertEquals("integrity-overflow:7", overflow.id)
        assertEquals(3, overflow.occurrences)
        assertEquals(3L, overflow.detectedAt)
        assertTrue("newest kept", own.any { it.id == "b130" } && own.none { it.id == "b3" })
        assertTrue(other in compacted)
    }

    /**
     * With 129 new blockers, keeping 127 folds b1 and b2 into the existing record, so 40 + 2 = 42.
     * Its time 500 stays although the folded blockers are older.
     */
    @Test fun anExistingOverflowRecordCarriesItsCountForward() {
        val previous = blocker("integrity-overflow:7", task = null, at = 500L, occurrences = 40).copy(overflow = true)
        val mine = (1..129).map { blocker("b$it", at = it.toLong()) }
        val overflow = TaskEventQueueIntegrityCapacityPolicy.compact(mine + previous).single { it.overflow }
        assertEquals(42, overflow.occurrences)
        assertEquals(500L, overflow.detectedAt)
    }

    /**
     * Of 201 failed events, f1 is the oldest and the only one owned by 8. Trimming to 200 drops
     * it, so one blocker with occurrences 1 is reported for owner 8. With exactly 200 events
     * nothing is trimmed.
     */
    @Test fun failedEventsBeyond200KeepTheNewestAndLeaveAnOverflowBlockerPerOwner() {
        val failed = (1..201).map { PendingTaskEvent(id = "f$it", ownerUid = if (it == 1) 8L else 7L, taskId = it.toLong(), type = "start", createdAt = it.toLong()) }
        val compaction = TaskEventQueueCapacityPolicy.compact(TaskEventQueueState(emptyList(), failed), now = 77L)
        assertEquals(200, compaction.state.failed.size)
        assertFalse(compaction.state.failed.any { it.id == "f1" })
        val blocker = compaction.overflowBlockers.single()
        assertEquals(8L, blocker.ownerUid)
        assertTrue(blocker.overflow)
        assertEquals(1, blocker.occurrences)
        assertTrue(TaskEventQueueCapacityPolicy.compact(TaskEventQueueState(emptyList(), failed.drop(1))).overflowBlockers.isEmpty())
    }
}
