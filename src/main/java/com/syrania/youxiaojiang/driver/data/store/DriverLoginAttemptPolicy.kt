/*
 * Issues login attempt generations and accepts a candidate only when positive and still current.
 */
package com.syrania.youxiaojiang.driver.data.store

object DriverLoginAttemptPolicy {
    fun next(current: Long): Long = DriverStoredPreferencePolicy.nextGeneration(current)

    fun isCurrent(current: Long, candidate: Long): Boolean = candidate > 0L && current == candidate
}
