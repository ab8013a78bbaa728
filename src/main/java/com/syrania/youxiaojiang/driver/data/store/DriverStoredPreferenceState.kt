/*
 * Decoded stored session fields, whose defaults match the fallbacks decode uses; role defaults to
 * driver.
 */
package com.syrania.youxiaojiang.driver.data.store

data class DriverStoredPreferenceState(
    val token: String? = null,
    val uid: Long = 0L,
    val workNo: String? = null,
    val phone: String? = null,
    val name: String? = null,
    val avatar: String? = null,
    val role: String? = "driver",
    val generation: Long = 0L
)
