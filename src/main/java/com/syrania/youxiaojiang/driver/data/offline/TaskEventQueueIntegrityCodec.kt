/*
 * Serializes integrity blockers to a JSON array string and parses them back with strict per-field
 * validation. encode writes every field, including nulls as explicit JSON null, so decodeResult
 * can read its own output, since it requires each nullable key to be present. decodeResult checks
 * each object in turn and treats the first failure anywhere as corruption of the whole string. In
 * that case it returns one marker blocker for the index with indexCorrupt set, not partial
 * results. decode is the same call with the flag dropped.
 */
package com.syrania.youxiaojiang.driver.data.offline

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal object TaskEventQueueIntegrityCodec {
    /**
     * Pairs the decoded blockers with whether the raw string itself was unreadable; when
     * indexCorrupt is true, items holds only the index marker.
     */
    data class DecodeResult(
        val items: List<TaskEventQueueIntegrityBlocker>,
        val indexCorrupt: Boolean
    )

    fun encode(items: List<TaskEventQueueIntegrityBlocker>): String = buildJsonArray {
        items.forEach { item ->
            add(buildJsonObject {
                put("id", item.id)
                put("source", item.source.name)
                // Nullable fields are written as explicit JSON null rather than omitted, because
                // decoding rejects a missing key.
                if (item.ownerUid == null) put("ownerUid", JsonNull) else put("ownerUid", item.ownerUid)
                if (item.taskId == null) put("taskId", JsonNull) else put("taskId", item.taskId)
                put("reason", item.reason)
                put("detectedAt", item.detectedAt)
                put("occurrences", item.occurrences)
                if (item.sourceDigest == null) put("sourceDigest", JsonNull) else put("sourceDigest", item.sourceDigest)
                put("topLevel", item.topLevel)
                put("overflow", item.overflow)
            })
        }
    }.toString()

    fun decode(raw: String): List<TaskEventQueueIntegrityBlocker> = decodeResult(raw).items

    /**
     * Any exception inside this block discards every item parsed so far and falls through to
     * getOrElse, whether it comes from parsing, require, error or an unknown enum name in valueOf.
     */
    fun decodeResult(raw: String): DecodeResult = runCatching {
        val seen = HashSet<String>()
        val items = Json.parseToJsonElement(raw).jsonArray.map { element ->
            val obj = element.jsonObject
            // The id must be a JSON string of 1 to 128 characters drawn from letters, digits,
            // colon, dot, underscore or hyphen.
            val id = obj["id"]?.jsonPrimitive?.takeIf { it.isString }?.contentOrNull
                ?.takeIf { Regex("[A-Za-z0-9:._-]{1,128}").matches(it) }
                ?: error("missing or invalid integrity id")
            // A repeated id fails the whole decode rather than dropping the later entry.
            require(seen.add(id)) { "duplicate integrity id" }
            val ownerUid = obj.requiredNullablePositiveLong("ownerUid")
            val taskId = obj.requiredNullablePositiveLong("taskId")
            // A task id needs an owner: ownerUid null with taskId 7 is rejected, while both null
            // marks a global blocker.
            require(ownerUid != null || taskId == null) { "global blocker cannot target one task" }
            val reason = obj["reason"]?.jsonPrimitive?.takeIf { it.isString }?.contentOrNull
                ?.takeIf {
                    it.isNotBlank() &&
                        it.length <= 160 &&
                        it.none(Char::isISOControl)
                } ?: error("missing or invalid integrity reason")
            // Quoted numbers are refused: "detectedAt": 5 passes, but "detectedAt": "5" fails, as
            // do 0 and fractional values.
            val detectedAt = obj["detectedAt"]?.jsonPrimitive?.takeIf { !it.isString }?.longOrNull
                ?.takeIf { it > 0L } ?: error("invalid integrity detectedAt")
            val occurrences = obj["occurrences"]?.jsonPrimitive?.takeIf { !it.isString }?.intOrNull
                ?.takeIf { it > 0 } ?: error("invalid integrity occurrences")
            val digest = obj.requiredNullableDigest("sourceDigest")
            val topLevel = obj.requiredBoolean("topLevel")
            val overflow = obj.requiredBoolean("overflow")
            val source = obj["source"]?.jsonPrimitive?.takeIf { it.isString }?.contentOrNull
                ?.let { TaskEventQueueCorruptSource.valueOf(it) }
                ?: error("missing integrity source")
            if (topLevel) require(digest != null) { "top-level blocker requires source digest" }
            // Blockers from the index or quarantine must have neither owner nor task and must be
            // top-level, which by the previous check also forces a digest.
            if (source == TaskEventQueueCorruptSource.INTEGRITY_INDEX ||
                source == TaskEventQueueCorruptSource.QUARANTINE
            ) {
                require(ownerUid == null && taskId == null && topLevel) {
                    "metadata blocker must be global and top-level"
                }
            }
            TaskEventQueueIntegrityBlocker(
                id = id,
                source = source,
                ownerUid = ownerUid,
                taskId = taskId,
                reason = reason,
                detectedAt = detectedAt,
                occurrences = occurrences,
                sourceDigest = digest,
                topLevel = topLevel,
                overflow = overflow
            )
        }
        DecodeResult(items = items, indexCorrupt = false)
    }.getOrElse {
        // An unreadable index is reported as a single blocker for the index itself.
        val marker = stablePreferenceCorruptionBlocker(
            TaskEventQueueCorruptSource.INTEGRITY_INDEX,
            raw,
            "离线损坏索引本身无法读取"
        )
        // indexCorrupt true tells callers the list holds only the marker, not decoded entries.
        DecodeResult(items = listOf(marker), indexCorrupt = true)
    }

    /**
     * Three cases: a missing key throws, explicit null returns null, and anything else must be an
     * unquoted integer above zero, so 0, -3 and "12" all fail.
     */
    private fun JsonObject.requiredNullablePositiveLong(name: String): Long? {
        val element = this[name] ?: error("missing $name")
        if (element is JsonNull) return null
        val primitive = element.jsonPrimitive
        require(!primitive.isString) { "invalid $name" }
        return primitive.longOrNull?.takeIf { it > 0L } ?: error("invalid $name")
    }

    /**
     * A digest must be null or a string of exactly 64 lowercase hex characters; uppercase or
     * shorter values fail.
     */
    private fun JsonObject.requiredNullableDigest(name: String): String? {
        val element = this[name] ?: error("missing $name")
        if (element is JsonNull) return null
        val primitive = element.jsonPrimitive
        require(primitive.isString) { "invalid $name" }
        return primitive.contentOrNull?.takeIf { Regex("[0-9a-f]{64}").matches(it) }
            ?: error("invalid $name")
    }

    /**
     * Accepts only unquoted true or false; a missing key, JSON null or the string "true" throws.
     */
    private fun JsonObject.requiredBoolean(name: String): Boolean {
        val primitive = this[name]?.jsonPrimitive ?: error("invalid $name")
        require(!primitive.isString) { "invalid $name" }
        return primitive.booleanOrNull ?: error("invalid $name")
    }
}
