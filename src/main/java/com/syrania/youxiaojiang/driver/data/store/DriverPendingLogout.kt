/*
 * Holds the token, its fingerprint and the session generation of a logout still to be sent.
 */
package com.syrania.youxiaojiang.driver.data.store

data class DriverPendingLogout(
    val token: String,
    val tokenFingerprint: String,
    val sessionGeneration: Long
)
