/*
 * Gathers every outside dependency of the driver chat socket into one value, each as a function or
 * small interface. Session capture and matching, socket opening, the URL, scheduling, message
 * encoding and parsing, notifications and the state refresh can all be supplied as plain lambdas.
 */
package com.syrania.youxiaojiang.driver.data.ws

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.DriverAuthenticatedRequest
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal data class DriverChatRuntime(
    val captureSession: () -> DriverAccountSession,
    val captureRequestSession: () -> DriverAuthenticatedRequest,
    val sessionMatches: (DriverAccountSession) -> Boolean,
    val openSocket: (Request, WebSocketListener) -> WebSocket,
    val wsUrl: () -> String,
    val scheduler: DriverChatScheduler,
    val dispatcherFactory: ((stateScope: suspend () -> Unit) -> DriverChatDispatcher),
    val encodeMessage: (String) -> String,
    val parseMessage: (String) -> DriverChatEvent,
    val notify: (requestCode: Int, title: String, text: String) -> Unit,
    val refreshAuthoritativeState: suspend () -> Unit,
)
