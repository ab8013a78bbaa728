/*
 * Converts a list of PendingSupportChatRequest to a JSON array string and back, one object per
 * request with seven named fields. encode writes that array; decodeResult parses it and reports
 * damaged input through a corrupt flag instead of throwing. decode wraps decodeResult and turns a
 * corrupt result into an IllegalStateException. Decoding is all-or-nothing: any bad element
 * discards every item.
 */
package com.syrania.youxiaojiang.driver.data.offline

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * [PendingSupportChatRequest] 列表与 JSON 字符串的编解码器。
 */
object SupportChatPendingRequestCodec {

    /**
     * The keys written here must match the keys read in decodeResult. Otherwise a stored list
     * cannot be read back and is reported as corrupt.
     */
    fun encode(items: List<PendingSupportChatRequest>): String {
        val array = buildJsonArray {
            items.forEach { item ->
                add(buildJsonObject {
                    put("ownerUid", item.ownerUid)
                    put("accountGeneration", item.accountGeneration)
                    put("chatSessionId", item.chatSessionId)
                    put("messageDigest", item.messageDigest)
                    put("clientRequestId", item.clientRequestId)
                    put("createdAt", item.createdAt)
                    put("touchedAt", item.touchedAt)
                })
            }
        }
        // The result is a compact JSON array, and an empty list gives "[]".
        return array.toString()
    }

    /**
     * Use this when damaged storage should stop the caller. Use decodeResult when the caller must
     * tell an empty queue apart from a corrupt one.
     */
    fun decode(raw: Any?): List<PendingSupportChatRequest> {
        val result = decodeResult(raw)
        if (result.corrupt) {
            throw IllegalStateException("本机客服消息请求记录损坏，请清除应用数据后重新登录")
        }
        return result.items
    }

    fun decodeResult(raw: Any?): SupportChatPendingRequestDecodeResult {
        // A null value means nothing is stored, so it gives a valid empty queue and not
        // corruption.
        if (raw == null) return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = false)
        // A stored value of any type other than String is treated as damaged.
        if (raw !is String) return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
        // Both malformed JSON and valid JSON that is not an array, such as an object, count as
        // corrupt.
        val array = runCatching { Json.parseToJsonElement(raw) as? JsonArray }.getOrNull()
            ?: return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
        val items = mutableListOf<PendingSupportChatRequest>()
        // Keys other than the seven read below are ignored. An empty array yields an empty,
        // non-corrupt list.
        for (element in array) {
            // The first bad element or field drops the whole list, not just that entry. For
            // example, [{valid}, 42] returns an empty, corrupt result.
            val obj = element as? JsonObject
                ?: return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
            val ownerUid = obj.longOf("ownerUid")
                ?: return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
            val generation = obj.longOf("accountGeneration")
                ?: return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
            val sessionId = obj.longOf("chatSessionId")
                ?: return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
            val digest = obj.stringOf("messageDigest")
                ?: return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
            val clientRequestId = obj.stringOf("clientRequestId")
                ?: return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
            val createdAt = obj.longOf("createdAt")
                ?: return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
            val touchedAt = obj.longOf("touchedAt")
                ?: return SupportChatPendingRequestDecodeResult(emptyList(), corrupt = true)
            items += PendingSupportChatRequest(
                ownerUid = ownerUid,
                accountGeneration = generation,
                chatSessionId = sessionId,
                messageDigest = digest,
                clientRequestId = clientRequestId,
                createdAt = createdAt,
                touchedAt = touchedAt,
            )
        }
        return SupportChatPendingRequestDecodeResult(items, corrupt = false)
    }

    /**
     * This returns null if the key is missing, if the value is an object, array or JSON null, or
     * if it is not a whole number that fits a Long, such as 3.5.
     */
    private fun JsonObject.longOf(key: String): Long? =
        (this[key] as? JsonPrimitive)?.longOrNull

    /**
     * JSON null or a missing key gives null. Any other primitive gives its text, so a numeric
     * value is accepted as a string.
     */
    private fun JsonObject.stringOf(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull
}
