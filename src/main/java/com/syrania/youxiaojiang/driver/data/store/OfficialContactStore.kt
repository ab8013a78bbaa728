/*
 * Supplies the customer-service phone number: a normalized cached value with a built-in fallback,
 * refreshed from a remote config map fetched for the brand. A refresh never fails outright,
 * because any network error or unusable value falls back to the cached number.
 */
package com.syrania.youxiaojiang.driver.data.store

import android.content.Context
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.api.OfficialContactApi

object OfficialContactStore {
    private const val PREF = "yxj_driver_official_contacts"
    private const val BRAND = "yxj"
    private const val PHONE_SERVICE = "phone_service"
    const val DEFAULT_PHONE = "400-000-0000"

    fun cachedServicePhone(context: Context): String {
        val prefs = context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return normalizePhone(prefs.getString(cacheKey(BRAND), null)) ?: DEFAULT_PHONE
    }

    suspend fun refreshServicePhone(context: Context): String {
        val cached = cachedServicePhone(context)
        val api = NetworkModule.retrofit.create(OfficialContactApi::class.java)
        val remote = runCatching {
            api.configs(BRAND)[PHONE_SERVICE]
        }.getOrNull()
        // A remote value that does not normalize leaves the cache untouched.
        val normalized = normalizePhone(remote) ?: return cached
        val prefs = context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
        prefs.edit().putString(cacheKey(BRAND), normalized).apply()
        return normalized
    }

    internal fun resolveForTest(remote: String?, cached: String?): String =
        normalizePhone(remote) ?: normalizePhone(cached) ?: DEFAULT_PHONE

    /**
     * Collapses whitespace, allows only digits, +, parentheses, spaces and hyphens (5 to 30
     * characters), strips separators and a +86 prefix, then formats by kind: "+86 139 1234 5678"
     * gives 139-1234-5678, "4001234567" gives 400-123-4567, and an 11-digit 0-number gives a
     * 3-digit area code. Anything else yields null.
     */
    internal fun normalizePhone(value: String?): String? {
        val trimmed = value?.trim()?.replace(Regex("\\s+"), " ") ?: return null
        if (!trimmed.matches(Regex("^[+()0-9\\s-]{5,30}$"))) return null
        val compact = trimmed.replace(Regex("[()\\s-]"), "")
            .removePrefix("+86")
        return when {
            compact.matches(Regex("^1[3-9]\\d{9}$")) ->
                "${compact.substring(0, 3)}-${compact.substring(3, 7)}-${compact.substring(7)}"
            compact.matches(Regex("^400\\d{7}$")) ->
                "${compact.substring(0, 3)}-${compact.substring(3, 6)}-${compact.substring(6)}"
            compact.matches(Regex("^0\\d{9,11}$")) -> {
                // A 12-digit number splits after 4 digits, 10 or 11 digits after 3.
                val split = if (compact.length == 12) 4 else 3
                "${compact.substring(0, split)}-${compact.substring(split)}"
            }
            else -> null
        }
    }

    private fun cacheKey(brand: String): String =
        "${brand.lowercase()}:$PHONE_SERVICE"
}
