/*
 * Carries the session left after expiry, plus the message to show the driver.
 */
package com.syrania.youxiaojiang.driver.data

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

data class DriverSessionExpiryEvent(
    val clearedSession: DriverAccountSession,
    val message: String
)
