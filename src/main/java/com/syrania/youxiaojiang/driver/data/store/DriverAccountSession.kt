/*
 * Immutable snapshot of a driver account's session and login state.
 */
package com.syrania.youxiaojiang.driver.data.store

data class DriverAccountSession(
    val ownerUid: Long,
    val generation: Long,
    val tokenFingerprint: String,
    val role: String?,
    val loggedIn: Boolean
)
