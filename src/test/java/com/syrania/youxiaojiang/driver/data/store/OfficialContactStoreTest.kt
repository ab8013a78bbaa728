/*
 * Checks OfficialContactStore.normalizePhone, which strips spaces and punctuation and regroups the
 * digits with hyphens. Input that fits no known shape gives null.
 */
package com.syrania.youxiaojiang.driver.data.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The customer-service phone shown on the me tab. */
class OfficialContactStoreTest {
    /**
     * The +86 prefix and spaces are removed, and the 11-digit mobile number is grouped 3-4-4.
     */
    @Test fun mobileNumbersLoseTheCountryCodeAndAreGrouped() {
        assertEquals("138-0013-8000", OfficialContactStore.normalizePhone(" +86 138 0013 8000 "))
    }

    /**
     * A 400 number groups 3-3-4, area code 0755 groups 4-8, and 010 groups 3-8; parentheses and
     * hyphens in the input are ignored.
     */
    @Test fun serviceAndLandlineNumbersAreGroupedByTheirAreaCode() {
        assertEquals("400-123-4567", OfficialContactStore.normalizePhone("4001234567"))
        assertEquals("0755-12345678", OfficialContactStore.normalizePhone("(0755) 1234-5678"))
        assertEquals("010-12345678", OfficialContactStore.normalizePhone("01012345678"))
    }

    /**
     * Rejected: null, text, too few digits, an 11-digit number starting with 12, and a number with
     * another country code.
     */
    @Test fun textOrUnknownShapesAreRejected() {
        for (raw in listOf(null, "call 400", "1234", "12800138000", "+1 415 555 0100")) assertNull(raw, OfficialContactStore.normalizePhone(raw))
    }
}
