/*
 * Serial and session of the connection that accepted a sent frame.
 */
package com.syrania.youxiaojiang.driver.data.ws

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

internal data class DriverChatDelivery(
    val serial: Long,
    val session: DriverAccountSession,
)
