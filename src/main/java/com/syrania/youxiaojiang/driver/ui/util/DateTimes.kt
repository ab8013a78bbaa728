/*
 * Shortens ISO-like timestamps to a date plus hours and minutes for display.
 */
package com.syrania.youxiaojiang.driver.ui.util

object DateTimes {
    /**
     * Seconds, fraction and zone are optional and dropped without being applied.
     */
    private val isoLike = Regex("""(\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2})(:\d{2}(\.\d+)?)?(Z|[+-]\d{2}:?\d{2})?""")

    /** "2024-05-01T10:20:30" -> "2024-05-01 10:20"; anything else is returned unchanged. */
    fun formatDateTime(raw: String): String =
        isoLike.matchEntire(raw.trim())?.let { "${it.groupValues[1]} ${it.groupValues[2]}" } ?: raw
}
