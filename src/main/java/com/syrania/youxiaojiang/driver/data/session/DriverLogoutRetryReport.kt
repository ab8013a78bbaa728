/*
 * Holds per-outcome counts and a login-deferral flag from a logout retry.
 */
package com.syrania.youxiaojiang.driver.data.session

data class DriverLogoutRetryReport(
    val eligible: Int,
    val cleared: Int,
    val protected: Int,
    val failed: Int,
    val deferredDuringLogin: Boolean
)
