/*
 * Handle returned by DriverChatScheduler; it can be a lambda calling cancel.
 */
package com.syrania.youxiaojiang.driver.data.ws

internal fun interface DriverChatScheduledTask {
    fun cancel()
}
