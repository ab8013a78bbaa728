/*
 * Pairs a loaded message list with its unread count; the state machine caches one per type.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import com.syrania.youxiaojiang.driver.data.model.DriverMessage

data class DriverMessageSnapshot(
    val messages: List<DriverMessage>,
    val unreadCount: Long
)
