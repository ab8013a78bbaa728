/*
 * Creates install ids as a fixed prefix plus a lowercase UUID, and validates stored ones against
 * that shape.
 */
package com.syrania.youxiaojiang.driver.data.store

import java.util.Locale
import java.util.UUID

object InstallIdentityPolicy {
    private val PATTERN = Regex(
        "^yxjd-[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
    )
    private const val PREFIX = "yxjd-"

    /**
     * Trims and lowercases before matching, so an uppercase stored id still passes; null or
     * malformed input yields null.
     */
    fun normalize(raw: String?): String? {
        val value = raw?.trim()?.lowercase(Locale.ROOT) ?: return null
        return value.takeIf { PATTERN.matches(it) }
    }

    fun create(uuid: UUID = UUID.randomUUID()): String =
        PREFIX + uuid.toString().lowercase(Locale.ROOT)
}
