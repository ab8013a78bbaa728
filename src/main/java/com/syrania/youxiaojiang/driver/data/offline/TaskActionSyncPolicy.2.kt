package com.syrania.youxiaojiang.driver.data.offline

import java.security.MessageDigest

fun authoritativeTaskStateDigest(facts: List<Pair<Long, String>>): String {
    // Sorting by order id, then state, makes the digest independent of list order; trimmed states
    // ignore surrounding whitespace.
    val canonical = facts
        .sortedWith(compareBy<Pair<Long, String>> { it.first }.thenBy { it.second ?: "" })
        .joinToString(separator = "\n") { (orderId, state) ->
            "$orderId\t${state?.trim().orEmpty()}"
        }
    val bytes = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    val hex = StringBuilder(bytes.size * 2)
    for (byte in bytes) {
        hex.append(String.format("%02x", byte))
    }
    return hex.toString()
}
