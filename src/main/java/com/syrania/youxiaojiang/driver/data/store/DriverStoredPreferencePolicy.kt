/*
 * Turns a raw preference map into a session state and advances session generations. decode checks
 * each key with local helpers that fall back to defaults and flag wrongly typed or negative
 * values; one bad key makes the whole result Corrupt.
 */
package com.syrania.youxiaojiang.driver.data.store

object DriverStoredPreferencePolicy {
    fun decode(values: Map<String, Any?>): DriverStoredPreferenceDecode {
        var invalid = false
        // An absent key takes the default silently, but a present value that is not a String,
        // including null, marks the map invalid.
        fun optionalString(key: String, default: String? = null): String? {
            if (!values.containsKey(key)) return default
            val value = values[key]
            return if (value is String) value else {
                invalid = true
                default
            }
        }
        fun optionalLong(key: String, default: Long = 0L): Long {
            if (!values.containsKey(key)) return default
            val value = values[key]
            return if (value is Long && value >= 0L) value else {
                invalid = true
                default
            }
        }
        val state = DriverStoredPreferenceState(
            token = optionalString("token"),
            uid = optionalLong("uid"),
            workNo = optionalString("work_no"),
            phone = optionalString("phone"),
            name = optionalString("name"),
            avatar = optionalString("avatar"),
            role = optionalString("role", "driver"),
            generation = optionalLong("session_generation")
        )
        return if (invalid) {
            // Keep the stored generation if it is still usable so later sessions stay ordered.
            val generation = (values["session_generation"] as? Long)?.takeIf { it >= 0L } ?: 0L
            DriverStoredPreferenceDecode.Corrupt(generation)
        } else {
            DriverStoredPreferenceDecode.Valid(state)
        }
    }

    /**
     * Wraps to 1 after Long.MAX_VALUE so generations stay positive; for example, 5 becomes 6 and 0
     * becomes 1.
     */
    fun nextGeneration(current: Long): Long = if (current == Long.MAX_VALUE) 1L else current + 1L
}
