/*
 * Carries withdrawal fields that have already passed validation. It turns them into a stable
 * fingerprint source and into the request sent out. WithdrawalRequestIdStore hashes
 * fingerprintMaterial() to decide whether a stored request id can be reused. toRequest attaches
 * that id to the outgoing DriverWithdrawalRequest.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import com.syrania.youxiaojiang.driver.data.model.DriverWithdrawalRequest
import java.util.UUID

internal data class ValidatedWithdrawalInput(
    val amount: String,
    val paymentMethod: String,
    val bankName: String,
    val accountName: String,
    val accountNo: String,
    val remark: String?
) {
    // Length-prefixed fields so that different splits of the same text never collide.
    fun fingerprintMaterial(): String =
        listOf(amount, paymentMethod, bankName, accountName, accountNo, remark.orEmpty())
            .joinToString(separator = "") { field -> "${field.length}:$field;" }

    /**
     * Builds the outgoing request from the id chosen by WithdrawalRequestIdStore.idFor.
     */
    fun toRequest(clientRequestId: String): DriverWithdrawalRequest {
        // The id must parse as a UUID and match its lower-case canonical text exactly. An
        // upper-case UUID or a malformed string therefore throws IllegalArgumentException.
        require(
            runCatching { UUID.fromString(clientRequestId).toString() }.getOrNull() ==
                clientRequestId
        ) { "提现请求号无效" }
        // Remark stays null when empty, but fingerprintMaterial encodes a null remark as "0:;".
        return DriverWithdrawalRequest(
            clientRequestId = clientRequestId,
            amount = amount,
            paymentMethod = paymentMethod,
            bankName = bankName,
            accountName = accountName,
            accountNo = accountNo,
            remark = remark
        )
    }
}
