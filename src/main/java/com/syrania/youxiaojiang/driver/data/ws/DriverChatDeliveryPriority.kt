package com.syrania.youxiaojiang.driver.data.ws

/**
 * Priority given to each dispatched delivery; order events use REFRESHABLE.
 */
enum class DriverChatDeliveryPriority {
    IMPORTANT,
    REFRESHABLE,
}
