/*
 * Persists one pending withdrawal request id and its input fingerprint in private
 * SharedPreferences. idFor hashes the validated input and lets WithdrawalPendingRequestPolicy
 * choose between the stored id and a new random one. It saves the choice before returning it.
 * complete clears the record once that id's outcome is known. pendingId reads back whatever id is
 * currently stored.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

internal object WithdrawalRequestIdStore {
    private const val PREF = "yxj_driver_withdraw_request"
    private const val KEY_ID = "client_request_id"
    private const val KEY_FINGERPRINT = "request_fingerprint"

    fun idFor(
        context: Context,
        input: ValidatedWithdrawalInput
    ): String {
        // The application context is used, so every caller reads the same preferences file.
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val raw = prefs.all
        val stored = readStored(raw)
        val fingerprint = sha256(input.fingerprintMaterial())
        val resolved = WithdrawalPendingRequestPolicy.resolve(
            stored = stored,
            currentFingerprint = fingerprint,
            newClientRequestId = UUID.randomUUID().toString()
        )
        // Writes only when the policy returned a new record. A reused id causes no disk write.
        if (stored != resolved) {
            // commit() is synchronous and reports success. A failed save throws, so an id is never
            // returned without being stored.
            check(
                prefs.edit()
                    .putString(KEY_ID, resolved.clientRequestId)
                    .putString(KEY_FINGERPRINT, resolved.fingerprint)
                    .commit()
            ) { "提现请求保存失败" }
        }
        return resolved.clientRequestId
    }

    fun complete(context: Context, clientRequestId: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val stored = readStored(prefs.all)
        // Clears only when the stored id matches. A stale or unknown id leaves the current record
        // untouched.
        if (stored?.clientRequestId == clientRequestId) {
            check(prefs.edit().clear().commit()) { "提现请求状态清理失败" }
        }
    }

    /**
     * Returns the raw stored id without the format checks that resolve applies.
     */
    fun pendingId(context: Context): String? {
        val raw = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).all
        return readStored(raw)?.clientRequestId
    }

    private fun readStored(values: Map<String, Any?>): PendingWithdrawalRequest? {
        // A missing key or a non-String value yields null, which is treated as no pending request.
        val clientRequestId = values[KEY_ID] as? String ?: return null
        val fingerprint = values[KEY_FINGERPRINT] as? String ?: return null
        return PendingWithdrawalRequest(
            clientRequestId = clientRequestId,
            fingerprint = fingerprint
        )
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns a signed byte such as -1 into 255, which formats as "ff". Every
        // byte gives two lower-case hex digits, 64 in total.
        return digest.joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte.toInt() and 0xff) }
    }
}
