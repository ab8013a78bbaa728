/*
 * Checks DriverStoredPreferencePolicy. decode turns a raw preference map into Valid state, or into
 * Corrupt carrying the generation to continue from. nextGeneration advances that counter.
 */
package com.syrania.youxiaojiang.driver.data.store

import org.junit.Assert.assertEquals
import org.junit.Test

class DriverStoredPreferencePolicyTest {
    /**
     * An empty map decodes as a valid logged-out state with default fields.
     */
    @Test fun missingKeysDecodeToALoggedOutDriverState() {
        assertEquals(
            DriverStoredPreferenceDecode.Valid(DriverStoredPreferenceState()),
            DriverStoredPreferencePolicy.decode(emptyMap()),
        )
    }

    /**
     * role and pending_session_logouts have no field in the expected state; the remaining keys map
     * straight onto it.
     */
    @Test fun storedValuesDecodeAsIs() {
        val values = mapOf("token" to "t", "uid" to 7L, "work_no" to "W7", "role" to "driver", "session_generation" to 4L, "pending_session_logouts" to setOf("x"))
        assertEquals(
            DriverStoredPreferenceDecode.Valid(DriverStoredPreferenceState(token = "t", uid = 7L, workNo = "W7", generation = 4L)),
            DriverStoredPreferencePolicy.decode(values),
        )
    }

    /**
     * An Int where a Long belongs, or a null value, makes the map Corrupt while the valid
     * generation 7 is kept.
     */
    @Test fun wrongTypedOrNullValueMakesTheSnapshotCorruptKeepingItsGeneration() {
        val intUid: Int = 7 // e.g. written with putInt
        assertEquals(DriverStoredPreferenceDecode.Corrupt(7L), DriverStoredPreferencePolicy.decode(mapOf("uid" to intUid, "session_generation" to 7L)))
        assertEquals(DriverStoredPreferenceDecode.Corrupt(7L), DriverStoredPreferencePolicy.decode(mapOf("phone" to null, "session_generation" to 7L)))
    }

    /**
     * uid -1 is corrupt with generation 3 kept; a negative generation cannot be continued, so
     * Corrupt carries 0.
     */
    @Test fun negativeNumbersAreCorruptAndAnUnusableGenerationRestartsAtZero() {
        assertEquals(DriverStoredPreferenceDecode.Corrupt(3L), DriverStoredPreferencePolicy.decode(mapOf("uid" to -1L, "session_generation" to 3L)))
        assertEquals(DriverStoredPreferenceDecode.Corrupt(0L), DriverStoredPreferencePolicy.decode(mapOf("session_generation" to -3L)))
    }

    /**
     * 5 advances to 6; Long.MAX_VALUE neither overflows to a negative value nor lands on 0, giving
     * 1.
     */
    @Test fun generationWrapsToOneSkippingZero() {
        assertEquals(1L, DriverStoredPreferencePolicy.nextGeneration(Long.MAX_VALUE))
        assertEquals(6L, DriverStoredPreferencePolicy.nextGeneration(5L))
    }
}
