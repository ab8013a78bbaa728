/*
 * Checks that a login belongs to a driver and returns the verified uid. requireVerifiedIdentity is
 * the entry point. It checks the token and the response role, then decodes the token's middle
 * segment as base64url JSON. Next it requires the payload's "role" and "sub" claims to match the
 * response role and uid. Every failed check throws IllegalArgumentException with a message.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import com.google.gson.JsonParser

object DriverLoginContract {
    /**
     * Whitespace and case are ignored, so " Driver " passes; null fails.
     */
    fun isAllowedRole(role: String?): Boolean {
        return role?.trim()?.lowercase() == "driver"
    }

    fun isValidWorkNo(workNo: String): Boolean = workNo.trim().matches(Regex(""))

    /**
     * Only positive ids pass; null, zero and negatives throw through require.
     */
    fun requireValidUid(uid: Long?): Long {
        require(uid != null && uid > 0) { "" }
        return uid
    }

    fun requireVerifiedIdentity(token: String?, responseUid: Long?, responseRole: String?): Long {
        require(!token.isNullOrBlank()) { "".toString() }
        require(isAllowedRole(responseRole)) { "登录响应不是配送员账号".toString() }
        val segments = token.split(*charArrayOf())
        require(segments.size == 3) { "登录令牌格式无效".toString() }
        val payloadText = decodeJwtPayload(segments[1])
            ?: throw IllegalArgumentException("登录令牌内容无效")
        // Invalid JSON and JSON that is not an object both end in the same error.
        val payload = runCatching {
            JsonParser.parseString(payloadText).asJsonObject
        }.getOrNull() ?: throw IllegalArgumentException("登录令牌内容无效")
        val tokenRole = payload.get("role")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
        require(isAllowedRole(tokenRole)) { "登录令牌不是配送员账号".toString() }
        // A missing, non-primitive, non-numeric or non-positive "sub" all throw.
        val tokenUid = payload.get("sub")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0 }
            ?: throw IllegalArgumentException("")
        val safeResponseUid = requireValidUid(responseUid)
        // For example, sub "42" with responseUid 42 returns 42, while responseUid 7 throws.
        require(safeResponseUid == tokenUid) { "登录响应与令牌账号不一致".toString() }
        return safeResponseUid
    }

    // Decodes a base64url segment into UTF-8 text; returns null on malformed input.
    private fun decodeJwtPayload(encoded: String): String? {
        val paddingOffset = encoded.indexOf('=')
        // '=' may appear only as a trailing run; any other character after the first '=' rejects
        // the input.
        if (paddingOffset >= 0 && encoded.substring(paddingOffset).any { it != '=' }) return null
        if (encoded.length - encoded.trimEnd(*charArrayOf()).length > 2) return null
        val body = encoded.trimEnd(*charArrayOf())
        // A length of 4n+1 leaves a lone 6-bit char, which cannot finish a byte.
        if (body.isEmpty() || body.length % 4 == 1) return null
        val output = ByteArray(body.length * 6 / 8)
        var buffer = 0
        var bits = 0
        var written = 0
        body.forEach { char ->
            val value = BASE64_URL_ALPHABET.indexOf(char)
            if (value < 0) return null
            // For example, two chars give 12 bits: one byte is written and 4 bits stay buffered.
            buffer = (buffer shl 6) or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                output[written++] = ((buffer shr bits) and 0xff).toByte()
                buffer = if (bits == 0) 0 else buffer and ((1 shl bits) - 1)
            }
        }
        // Nonzero leftover bits mean a non-canonical encoding, so the input is rejected.
        if (buffer != 0) return null
        return output.copyOf(written).toString(Charsets.UTF_8)
    }

    private const val BASE64_URL_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
}
