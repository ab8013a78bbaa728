/*
 * Holds a pending withdrawal's client request id with its input fingerprint.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

internal data class PendingWithdrawalRequest(
    val clientRequestId: String,
    val fingerprint: String
)
