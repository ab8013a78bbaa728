package com.syrania.youxiaojiang.driver.data.ws

import org.json.JSONObject

internal fun encodeDriverMessage(text: String): String = JSONObject().apply {
    put("type", "msg")
    put("text", text)
    put("from", "driver")
    put("brand", "yxj")
}.toString()

internal fun parseDriverMessage(text: String): DriverChatEvent {
    // Malformed JSON throws JSONException to the caller.
    val obj = JSONObject(text)
    return when (obj.optString("type")) {
        "new-message", "msg", "new_message" -> {
            val nested = obj.optJSONObject("message")
            // Nested message fields win over top-level ones; role defaults to "service".
            val role = nested?.optString("fromRole").orEmpty()
                .ifEmpty { obj.optString("fromRole") }
                .ifEmpty { obj.optString("from", "service") }
            val content = nested?.optString("content").orEmpty()
                .ifEmpty { obj.optString("content") }
                .ifEmpty { obj.optString("text") }
            // Typed message events are flagged fromHistory; untyped payloads below are not.
            DriverChatEvent.Chat(role, content, fromHistory = true)
        }
        "new-order", "order-assigned" ->
            DriverChatEvent.OrderAssigned(obj.optString("orderNo").ifEmpty { obj.optString("id") })
        "notice", "system" ->
            DriverChatEvent.SystemNotice(obj.optString("content").ifEmpty { obj.optString("text") })
        "pong" -> DriverChatEvent.Ignore
        else -> {
            val nested = obj.optJSONObject("message")
            val content = nested?.optString("content").orEmpty().ifEmpty { obj.optString("content") }
            val role = nested?.optString("fromRole").orEmpty().ifEmpty { obj.optString("fromRole") }
            // Untyped payloads become chat only when both content and role are present.
            if (content.isNotBlank() && role.isNotBlank()) {
                DriverChatEvent.Chat(role, content, fromHistory = false)
            } else {
                DriverChatEvent.Ignore
            }
        }
    }
}
