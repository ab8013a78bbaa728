/*
 * Result of decoding stored preferences: a valid state, or corruption with the last usable
 * generation.
 */
package com.syrania.youxiaojiang.driver.data.store

sealed interface DriverStoredPreferenceDecode {
    data class Valid(val state: DriverStoredPreferenceState) : DriverStoredPreferenceDecode
    data class Corrupt(val lastValidGeneration: Long) : DriverStoredPreferenceDecode
}
