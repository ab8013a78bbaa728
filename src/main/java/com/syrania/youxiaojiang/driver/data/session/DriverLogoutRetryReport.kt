package com.syrania.youxiaojiang.driver.data.session

/**
 * Counts from one logout retry pass, plus whether it was deferred for login.
 */
internal data class DriverLogoutRetryReport(
    val attempted: Int,
    val revoked: Int,
    val protectedSameToken: Int,
    val failed: Int,
    val deferredForLogin: Boolean
)
