package com.syrania.youxiaojiang.driver.data.ws

/**
 * Outcome a dispatcher reports for each dispatch call.
 */
enum class DriverChatDispatchResult {
    ENQUEUED,
    COALESCED,
    CLOSED,
}
