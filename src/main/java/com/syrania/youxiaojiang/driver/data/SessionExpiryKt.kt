@file:JvmName("SessionExpiryKt")

package com.syrania.youxiaojiang.driver.data

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

/**
 * Ignores the event once a login happens or the session differs from the cleared one.
 */
fun shouldHandleDriverSessionExpiry(
    event: DriverSessionExpiryEvent,
    current: DriverAccountSession
): Boolean = !current.loggedIn && event.clearedSession == current
