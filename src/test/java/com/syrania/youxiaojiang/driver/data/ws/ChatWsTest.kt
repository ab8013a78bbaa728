/*
 * Checks how chat socket frames are decoded into DriverChatEvent values and encoded for sending,
 * and how the reconnect delay grows with the attempt number. parseDriverMessage and
 * encodeDriverMessage are pure functions, so these tests only feed in JSON strings and compare the
 * results. The Robolectric runner is still needed because org.json comes from the Android
 * framework.
 */
package com.syrania.youxiaojiang.driver.data.ws

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Chat socket frame parsing and reconnect backoff. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class ChatWsTest {
    @Test fun reconnectBacksOffFrom3sDoublingUpTo30s() {
        // Attempt 0 reconnects at once, attempt 1 waits 3 s, and each later attempt doubles the
        // wait. Attempt 5 would be 3,000 × 2⁴ = 48,000 ms, so it is capped at 30,000.
        assertEquals(listOf(0L, 3_000L, 6_000L, 12_000L, 24_000L, 30_000L), (0L..5L).map(DriverChatReconnectPolicy::delayMillis))
        // A huge attempt count must still return the cap rather than overflow the doubling.
        assertEquals(30_000L, DriverChatReconnectPolicy.delayMillis(Long.MAX_VALUE))
        // A negative attempt is treated like the first one and gets no delay.
        assertEquals(0L, DriverChatReconnectPolicy.delayMillis(-1L))
    }

    @Test fun typedMessagePrefersNestedFieldsAndNotifies() {
        // The nested message object wins over the top-level fromRole and content, so this gives
        // "ai" rather than "merchant". A typed chat frame asks for a user notification.
        assertEquals(
            DriverChatEvent.Chat("ai", "您好", notifyUser = true),
            parseDriverMessage("""{"type":"new-message","fromRole":"merchant","content":"x","message":{"fromRole":"ai","content":"您好"}}"""),
        )
        // A "msg" frame with only text and no role still counts as chat, and its role defaults to
        // "service".
        assertEquals(
            DriverChatEvent.Chat("service", "在吗", notifyUser = true),
            parseDriverMessage("""{"type":"msg","text":"在吗"}"""),
        )
    }

    @Test fun orderAndNoticeFramesFallBackToTheirAlternateFields() {
        // Without orderNo, the numeric id is used and turned into the string "88".
        assertEquals(DriverChatEvent.OrderAssigned("88"), parseDriverMessage("""{"type":"order-assigned","id":88}"""))
        // When both are present, orderNo takes precedence over id.
        assertEquals(DriverChatEvent.OrderAssigned("YX1"), parseDriverMessage("""{"type":"new-order","orderNo":"YX1","id":88}"""))
        assertEquals(DriverChatEvent.SystemNotice("维护通知"), parseDriverMessage("""{"type":"system","text":"维护通知"}"""))
        // An unknown type such as a keep-alive reply produces no event.
        assertEquals(DriverChatEvent.Ignore, parseDriverMessage("""{"type":"pong"}"""))
    }

    @Test fun untypedFrameIsSilentChatOnlyWithBothRoleAndContent() {
        // A frame with no type is chat only when it has a role and content, and then it is shown
        // without notifying the user.
        assertEquals(DriverChatEvent.Chat("merchant", "hi", notifyUser = false), parseDriverMessage("""{"message":{"fromRole":"merchant","content":"hi"}}"""))
        // Content without a role is dropped.
        assertEquals(DriverChatEvent.Ignore, parseDriverMessage("""{"content":"hi"}"""))
    }

    @Test(expected = JSONException::class)
    fun malformedFrameThrows() {
        // Invalid JSON is not caught here, so callers of parseDriverMessage must handle
        // JSONException.
        parseDriverMessage("not json")
    }

    @Test fun outgoingMessageCarriesTheDriverAndBrand() {
        val json = JSONObject(encodeDriverMessage("到了"))
        // An outgoing frame always carries type "msg", the text, sender "driver" and brand "yxj".
        assertEquals(listOf("msg", "到了", "driver", "yxj"), listOf("type", "text", "from", "brand").map(json::getString))
    }
}
