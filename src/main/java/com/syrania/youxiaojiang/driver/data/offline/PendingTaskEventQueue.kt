package com.syrania.youxiaojiang.driver.data.offline

import java.security.MessageDigest

/**
 * The blocker id comes only from source and value digest, so rereading the same corrupt value
 * yields the same id.
 */
fun stablePreferenceCorruptionBlocker(
    source: TaskEventQueueCorruptSource,
    storedValue: Any?,
    reason: String
): TaskEventQueueIntegrityBlocker {
    val digest = storedPreferenceValueDigest(storedValue)
    val identitySource = "$source\n$digest"
    // detectedAt is a constant so repeated detections of one value compare equal.
    return TaskEventQueueIntegrityBlocker(
        id = "pref-corrupt:${sha256Hex(identitySource).take(32)}",
        source = source,
        taskId = null,
        taskEventBaseName = null,
        reason = reason.take(160),
        detectedAt = 1L,
        storedValueDigest = digest,
        requiresQuarantine = true
    )
}

fun storedPreferenceValueDigest(value: Any?): String {
    // Set elements are sorted before joining, so the digest ignores iteration order.
    val representation = when (value) {
        null -> "missing"
        is String -> value
        is Set<*> -> value.javaClass.name + ":" +
            value.map { it.toString() }.sorted().joinToString("\u0000")
        else -> value.javaClass.name + ":" + value.toString()
    }
    return sha256Hex(representation)
}

private fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }
