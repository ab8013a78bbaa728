/*
 * DriverRequestId.normalize accepts only the hyphenated 36-character UUID form with version 4 and
 * the RFC 4122 variant. It trims and lowercases the id and returns null for anything else. newId
 * produces ids that are already in that normalized form.
 */
package com.syrania.youxiaojiang.driver.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DriverRequestIdTest {
    @Test fun normalizeTrimsAndLowercasesAV4Id() {
        assertEquals(
            "0f8fad5b-d9cb-469f-a165-70867728950e",
            DriverRequestId.normalize("  0F8FAD5B-D9CB-469F-A165-70867728950E\n"),
        )
    }

    @Test fun normalizeRejectsOtherVersionsAndVariants() {
        // The third group must start with 4 for version 4. In the fourth group a leading a passes
        // and c fails, which matches the RFC 4122 variant bits.
        assertNull(DriverRequestId.normalize("0f8fad5b-d9cb-169f-a165-70867728950e")) // v1
        assertNull(DriverRequestId.normalize("0f8fad5b-d9cb-469f-c165-70867728950e")) // variant c
    }

    @Test fun normalizeRejectsMissingAndMalformedInput() {
        assertNull(DriverRequestId.normalize(null))
        assertNull(DriverRequestId.normalize(""))
        // The same digits without hyphens are refused, and so is a valid id with an extra suffix.
        assertNull(DriverRequestId.normalize("0f8fad5bd9cb469fa16570867728950e"))
        assertNull(DriverRequestId.normalize("0f8fad5b-d9cb-469f-a165-70867728950e-1"))
    }

    @Test fun newIdIsCanonicalAndFresh() {
        val id = DriverRequestId.newId()
        assertEquals(id, DriverRequestId.normalize(id))
        // Two calls must give different ids, so no id is cached or reused.
        assertNotEquals(id, DriverRequestId.newId())
    }
}
