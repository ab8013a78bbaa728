/*
 * Request body for a withdrawal, with the amount sent as text.
 */
package com.syrania.youxiaojiang.driver.data.model

/**
 * Payment method defaults to bank_transfer.
 */
data class DriverWithdrawalRequest(
    val clientRequestId: String,
    val amount: String,
    val paymentMethod: String = "bank_transfer",
    val bankName: String,
    val accountName: String,
    val accountNo: String,
    val remark: String? = null
)
