/*
 * Tests the ResponseValueContract parsers for values read from server responses. exactPositiveId
 * accepts numbers, or numeric strings after trimming, that are whole, greater than zero and within
 * Long range. nonNegativeMoney returns a BigDecimal at scale 2 without rounding, from 0 up to
 * 9999999999.99, and returns null otherwise.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ResponseValueContractTest {
    @Test fun exactPositiveIdAcceptsWholeNumbersInAnyForm() {
        // 12.0 has no fractional part, so it is accepted as 12.
        assertEquals(12L, ResponseValueContract.exactPositiveId(12.0))
        assertEquals(12L, ResponseValueContract.exactPositiveId(" 12 "))
        assertEquals(Long.MAX_VALUE, ResponseValueContract.exactPositiveId("9223372036854775807"))
    }

    @Test fun exactPositiveIdRejectsFractionsOverflowNonPositiveAndText() {
        // Each value fails for a different reason: a fraction, one past Long.MAX_VALUE, zero, a
        // negative number, text or null.
        for (v in listOf(1.5, "9223372036854775808", 0, -3L, "abc", null)) assertNull("$v", ResponseValueContract.exactPositiveId(v))
    }

    @Test fun moneyIsScaledToCentsWithoutRounding() {
        // 1.5 is widened to 1.50. A value that needs rounding, such as 1.005 below, is refused
        // instead.
        assertEquals(BigDecimal("1.50"), ResponseValueContract.nonNegativeMoney("1.5"))
        assertEquals(BigDecimal("0.00"), ResponseValueContract.nonNegativeMoney(0))
        assertEquals(BigDecimal("9999999999.99"), ResponseValueContract.nonNegativeMoney("9999999999.99"))
    }

    @Test fun moneyRejectsSubCentNegativeOversizedAndText() {
        // 10000000000.00 is one cent over the maximum, and a comma decimal separator is not
        // parsed.
        for (v in listOf("1.005", -0.01, "10000000000.00", "1,00", null)) assertNull("$v", ResponseValueContract.nonNegativeMoney(v))
    }
}
