/*
 * Runs the app against the test backend and checks the chat socket that opens at start. A reply to
 * a driver message and an assigned order should both arrive as system notifications. A dropped
 * connection should come back once the backend returns, and a 401 handshake should clear the
 * session with no further retries. Both ChatWs and Backend are process-wide, so every test resets
 * them afterwards.
 */
package com.syrania.youxiaojiang.driver.jobs

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.SessionExpiry
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.data.ws.ChatWs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The chat socket opened at start turns pushed replies and assigned orders into notifications. */
@RunWith(AndroidJUnit4::class)
class ChatSocketJobTest {
    /**
     * Reads the shared ChatWs status, so it reflects whichever socket the app started.
     */
    private val connected get() = ChatWs.status.value == ChatWs.Status.Connected

    /**
     * Without the notification permission, the pushed events would not appear as notifications.
     */
    @Before fun setUp() = DriverSteps.grant(Manifest.permission.POST_NOTIFICATIONS)

    @After fun tearDown() {
        Backend.reset()
        ChatWs.resetRuntimeAfterTest()
    }

    /**
     * Pairs each posted notification's title with its text, as shown by Robolectric's notification
     * manager shadow.
     */
    private fun shown(): List<Pair<String?, String?>> =
        shadowOf(DriverSteps.app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        }

    @Test fun aSupportReplyAndAnAssignedOrderArriveAsNotifications() {
        DriverSteps.startWithStoredSession()
        DriverSteps.waitUntil("socket connected") { connected }
        // Sends a message to the merchant session, goes online and grabs order 3001. The backend
        // then pushes both a reply and an assignment over the socket. The order number returned by
        // grab is used to build the expected text.
        val orderNo = runBlocking {
            val session = NetworkModule.chatApi.session(mapOf("target" to "merchant", "channel" to "driver"))
            NetworkModule.chatApi.send(mapOf("sessionId" to session["id"], "content" to "几点取件", "msgType" to "text", "clientRequestId" to DriverRequestId.newId()))
            val here = DriverLocationSample(31.2304, 121.4737, 8f, System.currentTimeMillis(), false)
            NetworkModule.driverP1Api.goOnline(DriverLocationPayload.online(here, 10))
            NetworkModule.driverP1Api.grab(3001L, DriverRequestId.newId()).orderNo
        }
        DriverSteps.waitUntil("two notifications") { shown().size == 2 }
        // The comparison uses sets because the reply and the assignment may arrive in either
        // order.
        assertEquals(
            setOf("调度回复" to "已收到：几点取件", "新订单待取件" to "新订单分配: $orderNo"),
            shown().toSet(),
        )
    }

    @Test fun aDroppedSocketReconnectsAfterTheBackOff() {
        DriverSteps.startWithStoredSession()
        DriverSteps.waitUntil("socket connected") { connected }
        // Stopping the backend drops the socket. Resetting it lets the reconnect policy's next
        // attempt succeed.
        Backend.stop()
        DriverSteps.waitUntil("socket dropped") { !connected }
        Backend.reset()
        // The longer timeout leaves room for several back-off steps before the reconnect.
        DriverSteps.waitUntil("socket reconnected", 20_000L) { connected }
    }

    @Test fun aRejectedHandshakeEndsTheSessionInsteadOfReconnecting() {
        Backend.reset()
        Backend.storeSession()
        // The token stays stored on the device but is revoked on the server, so the socket
        // handshake at start receives a 401.
        runBlocking { NetworkModule.authApi.logout("Bearer ${TokenStore.token}") } // revoked elsewhere
        // Calling onCreate again runs the app's start-up, which opens the socket with the revoked
        // token.
        DriverSteps.app.onCreate()
        DriverSteps.waitUntil("session cleared by the 401 handshake") { !TokenStore.isLoggedIn() }
        assertFalse(SessionExpiry.session.value.loggedIn)
        // This sleep is longer than the first 3 s back-off, so a reconnect attempt would already
        // have changed the status.
        Thread.sleep(4_000L) // longer than the first back-off
        assertEquals(ChatWs.Status.Disconnected, ChatWs.status.value)
    }
}
