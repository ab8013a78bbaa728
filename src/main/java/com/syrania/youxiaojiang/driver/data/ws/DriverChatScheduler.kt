/*
 * Queues an action after delayMillis, returning a cancellable DriverChatScheduledTask.
 */
package com.syrania.youxiaojiang.driver.data.ws

internal fun interface DriverChatScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit): DriverChatScheduledTask
}
