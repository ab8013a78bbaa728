package com.syrania.youxiaojiang.driver.data.ws

/**
 * Contract for running delivery actions by priority; resumePendingRefresh does nothing unless
 * overridden.
 */
interface DriverChatDispatcher {
    @Throws(InterruptedException::class)
    fun dispatch(
        priority: DriverChatDeliveryPriority,
        action: () -> Unit,
    ): DriverChatDispatchResult

    fun close()

    fun resumePendingRefresh() = Unit
}
