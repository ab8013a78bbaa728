/*
 * Drives TaskEventQueueRepairPolicy.plan, which reads the raw queue, quarantine log and blocker
 * index. It returns the decoded events and a map from preference key to the new value to write.
 * Bad array entries leave the queue, are copied to the log and become blockers. A non-array top
 * level is left in place behind a digest blocker. requireCommitted applies a commit callback and
 * throws OfflineQueuePersistenceException when the commit reports failure.
 */
package com.syrania.youxiaojiang.driver.data.offline

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class TaskEventQueueRepairPolicyTest {
    /**
     * Keys of the three stored values; the update map is keyed by them, and an absent key means
     * that value is not rewritten.
     */
    private val src = "pending_task_events"
    private val quarantine = "corrupt_task_events"
    private val blockers = "task_event_integrity_blockers"
    private val good = PendingTaskEvent(id = "g", ownerUid = 7L, taskId = 10L, type = "start", createdAt = 5L)

    /**
     * Fixes the source as PENDING and the detection time at 99, so only the three raw strings vary
     * between tests.
     */
    private fun plan(raw: String, quarantineRaw: String = "[]", blockersRaw: String = "[]") =
        TaskEventQueueRepairPolicy.plan(
            TaskEventQueueCorruptSource.PENDING, src, quarantine, blockers, raw, quarantineRaw, blockersRaw, detectedAt = 99L,
        )

    /**
     * A valid queue with two bad entries appended: one for owner 7 and task 11 lacking most
     * fields, and one whose owner 0 is not a usable uid.
     */
    private val mixedRaw = TaskEventQueueCodec.encode(listOf(good)).dropLast(1) +
        """,{"ownerUid":7,"taskId":11,"id":"x"},{"ownerUid":0,"taskId":12}]"""

    @Test fun cleanQueuePlansNoWrites() {
        val result = plan(TaskEventQueueCodec.encode(listOf(good)))
        assertTrue(result.updates.isEmpty())
        assertEquals(listOf(good), result.decoded.events)
    }

    /**
     * All three keys are rewritten. The queue keeps only the good event, and the log gains two
     * rows, the first holding the raw text of the task 11 entry. Both blockers are entry-level
     * PENDING records.
     */
    @Test fun badEntriesAreQuarantinedBlockedAndDroppedFromTheQueue() {
        val result = plan(mixedRaw)
        assertEquals(listOf(good), TaskEventQueueCodec.decode(result.updates.getValue(src)).events)
        val rows = Json.parseToJsonElement(result.updates.getValue(quarantine)).jsonArray
        assertEquals(2, rows.size)
        assertTrue(rows[0].jsonObject["rawEntry"]!!.jsonPrimitive.content.contains("\"taskId\":11"))
        val stored = TaskEventQueueIntegrityCodec.decodeResult(result.updates.getValue(blockers))
        assertFalse(stored.indexCorrupt)
        val byTask = stored.items.associateBy { it.taskId }
        assertEquals(7L, byTask.getValue(11L).ownerUid)
        // an entry without a valid owner blocks every account and names no task
        assertNull(byTask.getValue(null).ownerUid)
        assertTrue(stored.items.all { it.source == TaskEventQueueCorruptSource.PENDING && !it.topLevel })
    }

    /**
     * Feeding back the first plan's log and index finds both entries already recorded. Only the
     * queue key is planned again, because the stored queue passed in still holds the bad entries.
     */
    @Test fun theSameBadEntrySeenAgainAddsNoRowsOrBlockers() {
        val first = plan(mixedRaw)
        val again = plan(mixedRaw, first.updates.getValue(quarantine), first.updates.getValue(blockers))
        assertEquals(setOf(src), again.updates.keys)
    }

    /**
     * The raw value is not an array, so the queue key is absent from the plan and the original
     * text stays stored.
     */
    @Test fun corruptTopLevelIsKeptAsIsBehindAGlobalDigestBlocker() {
        val raw = """{"oops":1}"""
        val result = plan(raw)
        assertFalse(src in result.updates)
        val blocker = TaskEventQueueIntegrityCodec.decode(result.updates.getValue(blockers)).single()
        assertTrue(blocker.topLevel)
        assertNull(blocker.ownerUid)
        // resolving later compares this digest with the stored preference value
        assertEquals(storedPreferenceValueDigest(raw), blocker.sourceDigest)
    }

    /**
     * An index that cannot be parsed stops the whole plan, including the queue rewrite, instead of
     * being overwritten.
     */
    @Test fun unreadableBlockerIndexStopsEveryWrite() {
        assertTrue(plan(mixedRaw, blockersRaw = "not json").updates.isEmpty())
    }

    /**
     * A broken log is not kept: the plan writes a fresh array holding just the two new rows.
     */
    @Test fun unreadableQuarantineLogIsReplacedByTheNewRows() {
        val result = plan(mixedRaw, quarantineRaw = "{broken")
        assertEquals(2, Json.parseToJsonElement(result.updates.getValue(quarantine)).jsonArray.size)
    }

    /**
     * An empty update map never reaches the commit callback, which would fail the test; a
     * non-empty map whose commit returns false must throw.
     */
    @Test fun requireCommittedThrowsOnAFailedCommitAndSkipsEmptyPlans() {
        TaskEventQueueRepairPolicy.requireCommitted(emptyMap()) { fail("committed an empty plan"); true }
        try {
            TaskEventQueueRepairPolicy.requireCommitted(mapOf(src to "[]")) { false }
            fail("failed commit accepted")
        } catch (_: OfflineQueuePersistenceException) {
        }
    }
}
