@file:JvmName("NetworkModuleKt")

package com.syrania.youxiaojiang.driver.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Numbers in untyped fields such as Map values parse as Long when integral and Double otherwise,
 * so 3 stays 3L instead of 3.0.
 */
fun driverApiGson(): Gson = GsonBuilder()
    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
    .create()

fun shouldExpireDriverSession(
    responseSession: DriverAccountSession,
    currentSession: DriverAccountSession,
    httpCode: Int,
    path: String,
): Boolean {
    // Logged-out snapshots or ones replaced since the request was sent never expire the session.
    if (!responseSession.loggedIn || responseSession != currentSession) {
        return false
    }
    return httpCode == 401 || (httpCode == 403 && path.startsWith("/api/v2/driver/"))
}

private const val TRUSTED_API_DOMAIN = "courierhub.example"

// 远端服务地址只允许受控 HTTPS 域名；未知主机或端口返回 null。
fun normalizedTrustedDriverApiBaseOrNull(raw: String?): String? {
    val candidate = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val url = candidate.toHttpUrlOrNull() ?: return null
    val host = url.host.lowercase()
    // The leading dot keeps a host such as "xcourierhub.example" from matching.
    val trusted = host == TRUSTED_API_DOMAIN || host.endsWith(".$TRUSTED_API_DOMAIN")
    // An https URL with no explicit port reports 443, so it passes.
    if (!trusted || url.scheme != "https" || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) {
        return null
    }
    if (url.encodedPath != "/" || url.query != null || url.fragment != null) return null
    return url.toString()
}
