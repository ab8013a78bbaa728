/*
 * Works out how to contain a damaged offline task-event queue without touching storage. plan
 * decodes the queue, fingerprints each corrupt entry, appends unseen ones to a capped audit list
 * and merges blockers into the stored blocker index. It returns the decoded queue with a
 * key-to-value write map that holds only values that differ from the stored ones. Callers hand
 * that map to requireCommitted with their own commit function. Quarantine rows and blockers use
 * the same fingerprint, so one bad entry yields at most one row and one blocker.
 */
package com.syrania.youxiaojiang.driver.data.offline

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 离线任务队列损坏处置的纯策略：保留成功解析的事件，按指纹隔离损坏记录，
 * 并合并已有阻塞记录，同一坏记录重复出现不会重复记录。
 */
object TaskEventQueueRepairPolicy {
    /**
     * Cap on kept quarantine rows; when more exist, the oldest rows are dropped first.
     */
    private const val MAX_AUDIT_ROWS = 50

    fun plan(
        source: TaskEventQueueCorruptSource,
        sourceKey: String,
        quarantineKey: String,
        blockerKey: String,
        raw: String,
        existingQuarantineRaw: String,
        existingBlockersRaw: String,
        detectedAt: Long = System.currentTimeMillis(),
    ): TaskEventQueueRepairPlan {
        // 没有损坏时不产生任何写入。
        val decoded = TaskEventQueueCodec.decode(raw)
        if (decoded.corruptions.isEmpty()) return TaskEventQueueRepairPlan(decoded, emptyMap())

        val blockerDecoded = TaskEventQueueIntegrityCodec.decodeResult(existingBlockersRaw)
        if (blockerDecoded.indexCorrupt) {
            // 阻塞索引本身损坏时不写入任何内容，避免覆盖它。
            return TaskEventQueueRepairPlan(decoded, emptyMap())
        }
        // Unparsable or non-array quarantine text counts as empty, so it gets replaced rather than
        // blocking the repair.
        val existingRows = runCatching { Json.parseToJsonElement(existingQuarantineRaw).jsonArray }
            .getOrDefault(JsonArray(emptyList()))
        val existingFingerprints = existingRows
            .mapNotNull { row ->
                runCatching { row.jsonObject["fingerprint"]?.jsonPrimitive?.contentOrNull }
                    .getOrNull()
            }
            .toMutableSet()
        val newRowsList = decoded.corruptions.mapNotNull { corruption ->
            val fingerprint = queueCorruptionFingerprint(sourceKey, corruption.rawEntry)
            // Adding to the shared set also skips duplicates within this batch: two identical bad
            // entries produce one row.
            if (!existingFingerprints.add(fingerprint)) return@mapNotNull null
            buildJsonObject {
                put("fingerprint", fingerprint)
                put("source", sourceKey)
                put("index", corruption.index)
                put("reason", corruption.reason)
                // 隔离记录中的原始内容截断到 4096 个字符。
                put("rawEntry", corruption.rawEntry.take(4096))
                put("detectedAt", detectedAt)
            }
        }
        // Every corruption yields a blocker, even one already quarantined; duplicates are resolved
        // by id in mergeBlockers.
        val additions = decoded.corruptions.map { corruption ->
            val hints = hints(corruption)
            // taskId is kept only when an ownerUid was found; a digest of the whole raw text is
            // recorded only when the top-level array is invalid.
            TaskEventQueueIntegrityBlocker(
                id = queueCorruptionFingerprint(sourceKey, corruption.rawEntry),
                source = source,
                ownerUid = hints.first,
                taskId = hints.first?.let { hints.second },
                reason = corruption.reason,
                detectedAt = detectedAt,
                sourceDigest = if (!decoded.topLevelArrayValid) sha256(raw) else null,
                topLevel = !decoded.topLevelArrayValid,
            )
        }

        val blockerRows = mergeBlockers(blockerDecoded.items, additions)
        val writes = linkedMapOf<String, String>()
        // Old rows come first, so with 48 existing and 5 new rows, the 3 oldest are dropped.
        val quarantine = JsonArray((existingRows + newRowsList).takeLast(MAX_AUDIT_ROWS))
        val blockerRaw = TaskEventQueueIntegrityCodec.encode(blockerRows)
        // Comparing against the stored raw text means that unchanged content produces no write.
        if (quarantine.toString() != existingQuarantineRaw) writes[quarantineKey] = quarantine.toString()
        if (blockerRaw != existingBlockersRaw) writes[blockerKey] = blockerRaw
        if (decoded.topLevelArrayValid) {
            // 仅有效顶层数组才重写可运行队列；非法对象/JSON 保持原样。
            writes[sourceKey] = TaskEventQueueCodec.encode(decoded.events)
        }
        return TaskEventQueueRepairPlan(decoded, writes)
    }

    /**
     * An empty map skips the commit entirely; a commit that returns false raises an exception
     * instead of failing silently.
     */
    fun requireCommitted(updates: Map<String, String>, commit: (Map<String, String>) -> Boolean) {
        if (updates.isNotEmpty() && !commit(updates)) {
            throw OfflineQueuePersistenceException("离线任务损坏记录隔离或修复提交失败")
        }
    }

    fun mergeForStorage(
        existing: List<TaskEventQueueIntegrityBlocker>,
        additions: List<TaskEventQueueIntegrityBlocker>,
    ): List<TaskEventQueueIntegrityBlocker> = mergeBlockers(existing, additions)

    /**
     * A negative index yields no hints; only positive numeric ownerUid and taskId values are kept,
     * so 0 becomes null.
     */
    private fun hints(corruption: TaskEventQueueCorruption): Pair<Long?, Long?> {
        val index = corruption.index
        if (index < 0) return null to null
        val obj = runCatching { Json.parseToJsonElement(corruption.rawEntry).jsonObject }
            .getOrNull() ?: return null to null
        val owner = obj["ownerUid"]?.jsonPrimitive?.longOrNull?.takeIf { it > 0 }
        val task = obj["taskId"]?.jsonPrimitive?.longOrNull?.takeIf { it > 0 }
        return owner to task
    }

    private fun mergeBlockers(
        existing: List<TaskEventQueueIntegrityBlocker>,
        additions: List<TaskEventQueueIntegrityBlocker>,
    ): List<TaskEventQueueIntegrityBlocker> {
        val map = linkedMapOf<String, TaskEventQueueIntegrityBlocker>()
        // Existing blockers are inserted first, so the stored order is kept and new ids are
        // appended after them.
        existing.forEach { map[it.id] = it }
        additions.forEach { addition ->
            val current = map[addition.id]
            // 已存在同一标识的阻塞记录保持不变，重复提交保持幂等。
            map[addition.id] = current ?: addition
        }
        return TaskEventQueueIntegrityCapacityPolicy.compact(map.values.toList())
    }

    /**
     * The source key is hashed together with the entry, so identical raw text from different
     * queues gets different fingerprints; the result is 64 lowercase hex characters.
     */
    private fun queueCorruptionFingerprint(sourceKey: String, rawEntry: String): String {
        val bytes = "$sourceKey\n$rawEntry".toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }

    private fun sha256(input: String): String {
        val bytes = input.toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }
}
