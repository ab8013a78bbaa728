/*
 * Tests the DriverLocationPayload builders, which turn a DriverLocationSample into request body
 * maps. online places the coordinates under current-prefixed keys, repeats the capture time as
 * timestamp and adds the preferred distance. The evidence and cancel builders need a valid
 * version-4 request id, which they store lowercased, and throw IllegalArgumentException on bad
 * input.
 */
package com.syrania.youxiaojiang.driver.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class DriverLocationPayloadTest {
    private val sample = DriverLocationSample(31.2, 121.5, 8f, 1_000L, mockLocation = false)
    private val id = "0f8fad5b-d9cb-469f-a165-70867728950e"

    /**
     * Fails if the block returns normally. Only IllegalArgumentException counts as a refusal; any
     * other exception still fails the test.
     */
    private fun refused(block: () -> Unit) {
        try { block(); fail("built a payload") } catch (_: IllegalArgumentException) {}
    }

    @Test fun onlineUsesCurrentCoordinatesAndCarriesTheRadius() {
        assertEquals(
            mapOf("currentLat" to 31.2, "currentLng" to 121.5, "accuracy" to 8f, "capturedAt" to 1_000L,
                "timestamp" to 1_000L, "mockLocation" to false, "preferredDistanceKm" to 5),
            DriverLocationPayload.online(sample, 5),
        )
    }

    @Test fun evidenceActionNeedsACaptureTimeAndACanonicalRequestId() {
        // The uppercase id is stored in lowercase form, and the evidence body uses plain lat and
        // lng-style keys rather than the current-prefixed ones.
        val body = DriverLocationPayload.evidenceAction(sample, 2_000L, id.uppercase())
        assertEquals(id, body["requestId"])
        assertEquals(2_000L, body["evidenceCapturedAt"])
        assertEquals(31.2, body["lat"])
        // A capture time of 0 is refused, and so is an id such as "req-1" that is not a UUID.
        refused { DriverLocationPayload.evidenceAction(sample, 0L, id) }
        refused { DriverLocationPayload.arrived(sample, "req-1") }
    }

    @Test fun cancelReasonIsTrimmedAndCappedAt200() {
        // The reason is trimmed and then cut to 200 characters, so 250 characters with spaces on
        // both sides end up as 200.
        val body = DriverLocationPayload.cancel("  " + "因".repeat(250) + "  ", id)
        assertEquals(200, (body["reason"] as String).length)
        refused { DriverLocationPayload.cancel("x", "") }
    }
}
