package com.syrania.youxiaojiang.driver.data.offline

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Converts queued task events to and from a JSON array. Decoding never throws: a bad entry becomes
 * a corruption with its index and raw text, and the other entries are kept.
 */
internal object TaskEventQueueCodec {
    fun encode(items: List<PendingTaskEvent>): String = buildJsonArray {
        items.forEach { item ->
            add(buildJsonObject {
                put("id", item.id)
                put("ownerUid", item.ownerUid)
                put("taskId", item.taskId)
                put("type", item.type)
                put("requestId", item.requestId)
                put("lat", item.lat)
                put("lng", item.lng)
                put("locationCapturedAt", item.locationCapturedAt)
                // A non-finite accuracy has no JSON form, so it is written as null.
                put("locationAccuracyMeters", item.locationAccuracyMeters.takeIf { it.isFinite() })
                put("mockLocation", item.mockLocation)
                put("reason", item.reason)
                put("createdAt", item.createdAt)
                put("attempts", item.attempts)
                put("lastError", item.lastError)
            })
        }
    }.toString()

    fun decode(raw: String): TaskEventQueueDecodeResult {
        val array = runCatching { Json.parseToJsonElement(raw) as? JsonArray }.getOrNull()
            // The negative index tells the repair policy that there are no owner or task hints.
            ?: return TaskEventQueueDecodeResult(
                events = emptyList(),
                corruptions = listOf(TaskEventQueueCorruption(-1, raw, "离线任务队列顶层不是有效数组")),
                topLevelArrayValid = false,
            )
        val events = mutableListOf<PendingTaskEvent>()
        val corruptions = mutableListOf<TaskEventQueueCorruption>()
        array.forEachIndexed { index, element ->
            runCatching { toEvent(element as? JsonObject ?: error("entry is not an object")) }
                .onSuccess { events += it }
                .onFailure { e ->
                    if (e is Error) throw e
                    corruptions += TaskEventQueueCorruption(index, element.toString(), safeReason(e.message))
                }
        }
        return TaskEventQueueDecodeResult(events, corruptions, topLevelArrayValid = true)
    }

    private fun toEvent(obj: JsonObject): PendingTaskEvent {
        val ownerUid = obj.optionalLong("ownerUid") ?: 0L
        val taskId = obj.requiredLong("taskId")
        val createdAt = obj.requiredLong("createdAt")
        val attempts = obj["attempts"]?.let { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.intOrNull ?: error("invalid attempts") } ?: 0
        require(ownerUid >= 0L && taskId > 0L && createdAt > 0L && attempts >= 0) { "invalid task event number" }
        return PendingTaskEvent(
            id = obj.requiredString("id"),
            ownerUid = ownerUid,
            taskId = taskId,
            type = obj.requiredString("type"),
            requestId = obj.requiredString("requestId"),
            lat = obj.optionalDouble("lat"),
            lng = obj.optionalDouble("lng"),
            locationCapturedAt = obj.optionalLong("locationCapturedAt") ?: 0L,
            locationAccuracyMeters = obj.optionalDouble("locationAccuracyMeters")?.toFloat() ?: Float.NaN,
            // A missing flag is treated as a mock location, as in PendingTaskEvent.
            mockLocation = obj["mockLocation"]?.let { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.booleanOrNull ?: error("invalid mockLocation") } ?: true,
            reason = obj.optionalString("reason"),
            createdAt = createdAt,
            attempts = attempts,
            lastError = obj.optionalString("lastError"),
        )
    }

    private fun JsonObject.requiredString(key: String): String =
        optionalString(key)?.takeIf { it.isNotBlank() } ?: error("missing $key")

    /** Absent or explicit null gives null; any value that is not a JSON string is rejected. */
    private fun JsonObject.optionalString(key: String): String? {
        val element = this[key] ?: return null
        if (element is JsonNull) return null
        val primitive = element as? JsonPrimitive ?: error("invalid $key")
        require(primitive.isString) { "invalid $key" }
        return primitive.contentOrNull
    }

    private fun JsonObject.requiredLong(key: String): Long = optionalLong(key) ?: error("missing $key")

    /** Quoted numbers such as "5" are rejected, and so are fractional values. */
    private fun JsonObject.optionalLong(key: String): Long? {
        val element = this[key] ?: return null
        if (element is JsonNull) return null
        val primitive = element as? JsonPrimitive ?: error("invalid $key")
        require(!primitive.isString) { "invalid $key" }
        return primitive.longOrNull ?: error("invalid $key")
    }

    private fun JsonObject.optionalDouble(key: String): Double? {
        val element = this[key] ?: return null
        if (element is JsonNull) return null
        val primitive = element as? JsonPrimitive ?: error("invalid $key")
        require(!primitive.isString) { "invalid $key" }
        return primitive.doubleOrNull?.takeIf { it.isFinite() } ?: error("invalid $key")
    }

    /** The integrity index accepts only a non-blank reason of at most 160 characters without control characters. */
    private fun safeReason(message: String?): String =
        "离线任务记录无法读取：${message.orEmpty()}".filterNot(Char::isISOControl).take(160)
}
