/*
 * Decides which client request id a withdrawal submission should use. It reuses an unfinished
 * stored request only when the form data is unchanged. If nothing usable is stored, the caller's
 * freshly generated id is adopted. If the form differs from the stored fingerprint, it refuses to
 * continue.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import java.util.UUID

internal object WithdrawalPendingRequestPolicy {
    fun resolve(
        stored: PendingWithdrawalRequest?,
        currentFingerprint: String,
        newClientRequestId: String
    ): PendingWithdrawalRequest {
        // Accepts only a lower-case 64-character hex string, which matches the SHA-256 hex
        // produced by the store.
        require(Regex("[0-9a-f]{64}").matches(currentFingerprint)) { "提现资料指纹无效" }
        require(canonicalUuid(newClientRequestId) == newClientRequestId) { "提现请求号无效" }
        if (stored == null) return PendingWithdrawalRequest(newClientRequestId, currentFingerprint)
        // A stored record that is malformed is treated as if nothing were stored and is replaced.
        if (canonicalUuid(stored.clientRequestId) != stored.clientRequestId ||
            !Regex("[0-9a-f]{64}").matches(stored.fingerprint)
        ) {
            return PendingWithdrawalRequest(newClientRequestId, currentFingerprint)
        }
        // Different data under an unresolved id throws IllegalStateException. This keeps one
        // request id from being sent with two different payloads.
        if (stored.fingerprint != currentFingerprint) {
            error(
                "上一笔提现结果尚未核对，请退出本页后重新进入，确认原申请结果后再修改提现资料"
            )
        }
        // With the same fingerprint, a retry sends the original id again.
        return stored
    }

    private fun canonicalUuid(value: String): String? =
        runCatching { UUID.fromString(value).toString() }.getOrNull()
}
