/*
 * Tests TaskEventQueueCodec, which encodes PendingTaskEvent lists as a JSON array. Decoding yields
 * the events, a list of corruptions each holding its index and raw text, and a flag for whether
 * the top level was an array. Unlike the location codec, a bad entry is isolated and the other
 * entries are kept.
 */
package com.syrania.youxiaojiang.driver.data.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskEventQueueCodecTest {
    /**
     * Every field gets a non-default value, so the round trip would catch any dropped field.
     */
    private fun event(id: String = "e1", taskId: Long = 11L) = PendingTaskEvent(
        id = id, ownerUid = 7L, taskId = taskId, type = "cancel",
        requestId = "0f8fad5b-d9cb-469f-a165-70867728950e", lat = 31.2, lng = 121.5,
        locationCapturedAt = 1_000L, locationAccuracyMeters = 12.5f, mockLocation = false,
        reason = "客户取消", createdAt = 2_000L, attempts = 2, lastError = "HTTP 500",
    )

    @Test fun roundTripKeepsEveryField() {
        val items = listOf(event(), event(id = "e2", taskId = 12L))
        val decoded = TaskEventQueueCodec.decode(TaskEventQueueCodec.encode(items))
        assertEquals(items, decoded.events)
        assertTrue(decoded.corruptions.isEmpty())
        assertTrue(decoded.topLevelArrayValid)
    }

    @Test fun nonFiniteAccuracyIsStoredAsNullAndReadBackAsUnknown() {
        // JSON has no NaN, so it is written as null and read back as NaN.
        val raw = TaskEventQueueCodec.encode(listOf(event().copy(locationAccuracyMeters = Float.NaN)))
        assertTrue(raw.contains("\"locationAccuracyMeters\":null"))
        assertTrue(TaskEventQueueCodec.decode(raw).events.single().locationAccuracyMeters.isNaN())
    }

    @Test fun topLevelThatIsNotAnArrayIsOneCorruptionWithoutHints() {
        for (raw in listOf("""{"id":"e1"}""", "not json")) {
            val decoded = TaskEventQueueCodec.decode(raw)
            assertFalse(decoded.topLevelArrayValid)
            assertTrue(decoded.events.isEmpty())
            val corruption = decoded.corruptions.single()
            // Index -1 marks the whole stored value rather than one entry, and the raw text is
            // kept for the blocker.
            assertEquals(-1, corruption.index)
            assertEquals(raw, corruption.rawEntry)
        }
    }

    @Test fun badEntryIsIsolatedAndTheOthersKept() {
        val good = TaskEventQueueCodec.encode(listOf(event()))
        // Appends a string entry and an object with a quoted taskId; they get indexes 1 and 2, and
        // the original entry at 0 survives.
        val raw = good.dropLast(1) + ""","x",{"id":"e3","taskId":"11","type":"start","requestId":"r","createdAt":5}]"""
        val decoded = TaskEventQueueCodec.decode(raw)
        assertEquals(listOf(event()), decoded.events)
        assertEquals(listOf(1, 2), decoded.corruptions.map { it.index })
        assertTrue(decoded.corruptions[1].rawEntry.contains("\"taskId\":\"11\""))
    }

    @Test fun missingOptionalFieldsTakeSafeDefaults() {
        val decoded = TaskEventQueueCodec.decode("""[{"id":"e","taskId":1,"createdAt":1,"type":"start","requestId":"r"}]""")
        val item = decoded.events.single()
        assertTrue("missing mock flag counts as mock", item.mockLocation)
        // An absent owner and attempt count become 0, and an absent accuracy becomes NaN.
        assertEquals(0L, item.ownerUid)
        assertEquals(0, item.attempts)
        assertTrue(item.locationAccuracyMeters.isNaN())
    }

    @Test fun invalidNumbersAndFlagsAreCorruptions() {
        val base = """"id":"e","type":"start","requestId":"r","createdAt":1"""
        // Each entry is wrong in one way: a zero or fractional taskId, a negative owner, a quoted
        // flag or coordinate, or a blank id.
        for (bad in listOf(
            """{$base,"taskId":0}""",
            """{$base,"taskId":1.5}""",
            """{$base,"taskId":1,"ownerUid":-2}""",
            """{$base,"taskId":1,"mockLocation":"false"}""",
            """{$base,"taskId":1,"lat":"31.2"}""",
            """{"id":" ","type":"start","requestId":"r","createdAt":1,"taskId":1}""",
        )) {
            assertEquals(bad, 1, TaskEventQueueCodec.decode("[$bad]").corruptions.size)
        }
    }
}
