/*
 * Tests LocationQueueCodec.decode, which turns a stored JSON array into PendingLocationPoint
 * values sorted oldest first. It rejects the whole input with IllegalArgumentException when any
 * entry breaks its strict schema.
 */
package com.syrania.youxiaojiang.driver.data.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class LocationQueueCodecTest {
    /**
     * Builds one entry with every known key; extra is spliced in before the closing brace to add
     * an unexpected key.
     */
    private fun point(id: Long, ts: Long, extra: String = "") =
        """{"id":$id,"ownerUid":7,"lat":31.2,"lng":121.5,"accuracy":8.5,"speed":1.0,"bearing":90.0,"altitude":4.0,"timestamp":$ts,"mockLocation":false$extra}"""

    @Test fun decodesAllFieldsOldestFirst() {
        val points = LocationQueueCodec.decode("[${point(2, 200)},${point(1, 100)}]")
        assertEquals(listOf(1L, 2L), points.map { it.id })
        assertEquals(PendingLocationPoint(1L, 7L, 31.2, 121.5, 8.5f, 1.0f, 90.0f, 4.0, 100L, false), points[0])
    }

    @Test fun missingOwnerAndOptionalNumbersTakeDefaultsAndMissingMockFlagMeansMock() {
        // Only id, lat, lng and timestamp are given, so the absent ownerUid and accuracy become 0
        // and the absent mock flag reads as true.
        val p = LocationQueueCodec.decode("""[{"id":1,"lat":1.0,"lng":2.0,"timestamp":5}]""").single()
        assertEquals(0L, p.ownerUid)
        assertEquals(0f, p.accuracy)
        assertTrue(p.mockLocation)
    }

    @Test fun anyMalformedEntryRejectsTheWholeArray() {
        // Each sample breaks one rule: a non-array top level, an unknown key, a quoted integer, a
        // zero timestamp, a Float overflow, a null flag, a null coordinate or a negative owner.
        val bad = listOf(
            """{"a":1}""",
            "[${point(1, 100, ",\"note\":1")}]", // unknown key
            "[${point(1, 100).replace("\"id\":1", "\"id\":\"1\"")}]", // quoted integer
            "[${point(1, 100).replace("\"timestamp\":100", "\"timestamp\":0")}]",
            "[${point(1, 100).replace("\"accuracy\":8.5", "\"accuracy\":1e39")}]", // overflows Float
            "[${point(1, 100).replace("\"mockLocation\":false", "\"mockLocation\":null")}]",
            "[${point(1, 100).replace("\"lat\":31.2", "\"lat\":null")}]",
            "[${point(1, 100).replace("\"ownerUid\":7", "\"ownerUid\":-1")}]",
        )
        for (raw in bad) {
            try { LocationQueueCodec.decode(raw); fail(raw) } catch (_: IllegalArgumentException) {}
        }
    }
}
