/*
 * Shares one process-wide session relay and an expiry event stream. trigger first publishes the
 * cleared session to the relay and then emits the event. shouldHandleDriverSessionExpiry lets a
 * listener act only while the session it sees is still that cleared, logged-out one.
 */
package com.syrania.youxiaojiang.driver.data

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow

object SessionExpiry {
    /**
     * Created on the first use of session, synchronize or trigger, and seeded from whatever
     * TokenStore holds at that moment.
     */
    private val relay by lazy { DriverSessionStateRelay(TokenStore.captureSession()) }
    val session: StateFlow<DriverAccountSession>
        get() = relay.session

    fun synchronize(current: DriverAccountSession = TokenStore.captureSession()) {
        relay.synchronize(current)
    }

    /**
     * There is one extra buffer slot and no replay. Events emitted while no collector is
     * subscribed are lost, and tryEmit drops the event without error when the slot is full.
     */
    val event = MutableSharedFlow<DriverSessionExpiryEvent>(extraBufferCapacity = 1)

    fun trigger(clearedSession: DriverAccountSession, message: String = "登录已过期，请重新登录") {
        relay.synchronize(clearedSession)
        event.tryEmit(DriverSessionExpiryEvent(clearedSession, message))
    }
}

/**
 * Returns false if the driver is logged in again or the current session differs from the cleared
 * one, so an expiry event for an earlier session is ignored.
 */
fun shouldHandleDriverSessionExpiry(
    event: DriverSessionExpiryEvent,
    current: DriverAccountSession
): Boolean = !current.loggedIn && event.clearedSession == current
