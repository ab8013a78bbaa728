/*
 * Computes how long to wait before reconnecting the chat socket after a run of failed attempts.
 */
package com.syrania.youxiaojiang.driver.data.ws

import kotlin.ranges.coerceAtMost

internal object DriverChatReconnectPolicy {
    private const val BASE_DELAY_MS = 3_000L
    private const val MAX_DELAY_MS = 30_000L

    fun delayMillis(failedAttempts: Long): Long {
        if (failedAttempts <= 0) return 0L
        // Capping the exponent at 20 keeps the shift and multiply inside Long; for example 4
        // failures give 3000*8=24000 ms, while 5 give 48000, clamped to 30000.
        val exponent = (failedAttempts - 1).coerceAtMost(20)
        return (BASE_DELAY_MS * (1L shl exponent.toInt())).coerceAtMost(MAX_DELAY_MS)
    }
}
