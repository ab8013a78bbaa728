/*
 * Sealed set of the event kinds that runtime parseMessage turns one raw chat message into, so a
 * when over them can be exhaustive.
 */
package com.syrania.youxiaojiang.driver.data.ws

sealed interface DriverChatEvent {
    data class Chat(
        val fromRole: String,
        val body: String,
        val notifyUser: Boolean,
    ) : DriverChatEvent

    data class SystemNotice(val body: String) : DriverChatEvent

    data class OrderAssigned(val orderNo: String) : DriverChatEvent

    data object Ignore : DriverChatEvent
}
