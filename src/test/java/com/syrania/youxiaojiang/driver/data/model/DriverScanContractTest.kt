/*
 * Tests DriverScanContract, which checks scanned codes and routes scan actions. normalizeCode
 * trims a scanned code and keeps it as text, including leading zeros, letters and hyphens. It
 * refuses blank codes, codes over 50 characters, control characters, dots, signed or exponent
 * forms, and all-digit codes above Long.MAX_VALUE. decide takes an action name, an optional target
 * task id and a looked-up task, and returns a DriverScanDecision holding either a destination and
 * task id or an error.
 */
package com.syrania.youxiaojiang.driver.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DriverScanContractTest {
    /**
     * By default this builds a complete accepted task with id 9 and order id 3, so each test
     * changes just one field.
     */
    private fun task(status: String = "accepted", id: Long = 9L, orderId: Long = 3L) = DriverTaskScanLookup(id, orderId, status = status)

    @Test fun normalizeKeepsTrimmedCodesWithLeadingZerosAndLetters() {
        assertEquals("000123", DriverScanContract.normalizeCode("  000123\n"))
        assertEquals("SF-12A", DriverScanContract.normalizeCode("SF-12A"))
        // All-digit codes are kept as strings, so leading zeros survive, and Long.MAX_VALUE itself
        // still passes.
        assertEquals("9223372036854775807", DriverScanContract.normalizeCode("9223372036854775807"))
    }

    @Test fun normalizeRejectsBlankOverlongControlAndDottedCodes() {
        for (raw in listOf(null, "  ", "A".repeat(51), "AB\u0007C", "12.5", "a.b")) assertNull(raw, DriverScanContract.normalizeCode(raw))
        // 50 characters is the inclusive upper limit, one less than the refused length.
        assertEquals(50, DriverScanContract.normalizeCode("A".repeat(50))!!.length)
    }

    @Test fun normalizeRejectsSignedExponentAndOutOfRangeNumbers() {
        // One more than Long.MAX_VALUE is refused, so all-digit codes must fit in a Long.
        for (raw in listOf("-5", "+5", "1e5", "9223372036854775808")) assertNull(raw, DriverScanContract.normalizeCode(raw))
    }

    @Test fun incompleteLookupIsRefusedForEveryAction() {
        // A zero task id, a negative order id or a blank status each makes the lookup incomplete,
        // so even lookup is refused.
        for (t in listOf(task(id = 0L), task(orderId = -1L), task(status = " "))) {
            assertFalse(DriverScanContract.decide("lookup", null, t).allowed)
        }
    }

    /**
     * A target of 10 against task 9 gives the mismatch error. A target of 0 is refused rather than
     * treated as no target, and a matching 9 is allowed.
     */
    @Test fun codeOfAnotherTaskIsRefusedWhenATargetIsGiven() {
        assertEquals("二维码与当前配送任务不一致，请核对后重试", DriverScanContract.decide("pickup", 10L, task()).error)
        assertFalse(DriverScanContract.decide("lookup", 0L, task()).allowed)
        assertTrue(DriverScanContract.decide("pickup", 9L, task()).allowed)
    }

    @Test fun lookupOpensTheDetailWhateverTheStatus() {
        // The action is trimmed and compared case-insensitively, and lookup opens the detail even
        // for a delivered task.
        assertEquals(DriverScanDecision(DriverScanDestination.TASK_DETAIL, 9L), DriverScanContract.decide(" LOOKUP ", null, task("delivered")))
    }

    @Test fun pickupNeedsAcceptedAndDeliverNeedsArrived() {
        assertEquals(DriverScanDestination.PICKUP_EVIDENCE, DriverScanContract.decide("pickup", null, task("accepted")).destination)
        assertFalse(DriverScanContract.decide("pickup", null, task("picked")).allowed)
        assertEquals(DriverScanDestination.DELIVERY_EVIDENCE, DriverScanContract.decide("deliver", null, task("arrived")).destination)
        assertFalse(DriverScanContract.decide("deliver", null, task("picked")).allowed)
        // The action is matched loosely, but the task status must match exactly, so ARRIVED is
        // refused.
        assertFalse("status is matched exactly", DriverScanContract.decide("deliver", null, task("ARRIVED")).allowed)
    }

    @Test fun unknownActionIsRefused() {
        assertEquals("不支持当前扫码操作", DriverScanContract.decide("cancel", null, task()).error)
    }
}
