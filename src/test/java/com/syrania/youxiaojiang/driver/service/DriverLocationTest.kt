/*
 * Tests the checks in DriverLocation that decide whether a fix is trusted for tracking, for
 * fulfilment and for evidence. All of them are judged against a fixed clock, so every boundary can
 * be tested to the millisecond. Fulfilment is stricter than tracking: a fix may be at most 30 s
 * old with accuracy within 50 m, against 120 s and 100 m for tracking. Evidence freshness is
 * measured at the evidence capture time instead of the current time.
 */
package com.syrania.youxiaojiang.driver.service

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** When a location fix is trusted for tracking, fulfilment and evidence. */
class DriverLocationTest {
    /**
     * A fixed "now" keeps the age and future-skew boundaries exact.
     */
    private val now = 1_000_000L

    private fun tracking(lat: Double = 31.2, lng: Double = 121.5, at: Long = now, acc: Float = 10f, mock: Boolean = false) =
        DriverLocation.isTrustedTrackingSnapshot(lat, lng, at, acc, mock, now)

    private fun fulfilment(at: Long = now, acc: Float = 10f) =
        DriverLocation.isTrustedLocationSnapshot(31.2, 121.5, at, acc, false, now)

    @Test fun fulfilmentNeedsAFixAtMost30sOldTrackingAllows120s() {
        // The age limit includes its boundary: exactly 30,000 ms old passes and 30,001 ms fails.
        assertTrue(fulfilment(at = now - 30_000L))
        assertFalse(fulfilment(at = now - 30_001L))
        assertTrue(tracking(at = now - 120_000L))
        assertFalse(tracking(at = now - 120_001L))
    }

    @Test fun fixesUpTo10sInTheFutureAreTolerated() {
        // Clock skew is allowed up to 10 s into the future. A fix at now + 10,001 ms is rejected.
        assertTrue(tracking(at = now + 10_000L))
        assertFalse(tracking(at = now + 10_001L))
    }

    @Test fun accuracyMustBeKnownPositiveAndWithinTheLimit() {
        // Accuracy is checked against 50 for fulfilment and 100 for tracking, and the limit itself
        // passes. A value 0.5 above the limit fails.
        assertTrue(fulfilment(acc = 50f))
        assertFalse(fulfilment(acc = 50.5f))
        assertTrue(tracking(acc = 100f))
        assertFalse(tracking(acc = 100.5f))
        // Accuracy that is zero, negative, NaN or infinite counts as unknown and is rejected.
        for (acc in listOf(0f, -1f, Float.NaN, Float.POSITIVE_INFINITY)) assertFalse("$acc", tracking(acc = acc))
    }

    @Test fun mockNullIslandAndOutOfRangeCoordinatesAreRejected() {
        assertFalse(tracking(mock = true))
        // Only the exact point (0, 0) is rejected. A latitude of 0 on its own is valid.
        assertFalse(tracking(lat = 0.0, lng = 0.0))
        assertTrue(tracking(lat = 0.0, lng = 121.5))
        assertFalse(tracking(lat = 90.01))
        assertFalse(tracking(lng = -180.01))
        assertFalse(tracking(lat = Double.NaN))
        // A timestamp of 0 is rejected even though every other field is valid.
        assertFalse(tracking(at = 0L))
    }

    @Test fun evidenceLocationIsJudgedAtTheEvidenceCaptureTime() {
        val fixAt = 5_000_000L
        // Age here is measured from fixAt to the evidence capture time. A fix captured at
        // 5,000,000 ms is accepted for evidence taken at 5,030,000 ms and rejected 1 ms later.
        assertTrue(DriverLocation.isTrustedEvidenceLocationSnapshot(31.2, 121.5, fixAt, 10f, false, evidenceCapturedAtMillis = fixAt + 30_000L))
        assertFalse(DriverLocation.isTrustedEvidenceLocationSnapshot(31.2, 121.5, fixAt, 10f, false, evidenceCapturedAtMillis = fixAt + 30_001L))
        // An evidence capture time of 0 makes the location untrusted.
        assertFalse(DriverLocation.isTrustedEvidenceLocationSnapshot(31.2, 121.5, fixAt, 10f, false, evidenceCapturedAtMillis = 0L))
    }
}
