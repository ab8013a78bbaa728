/*
 * Holds one withdrawal record as immutable data; only the number, amount and status are required.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

/**
 * The account number is kept only in masked form.
 */
data class DriverWithdrawal(
    val withdrawalNo: String,
    val clientRequestId: String? = null,
    val amount: BigDecimal,
    val status: String,
    val paymentStatus: String? = null,
    val paymentMethod: String? = null,
    val bankName: String? = null,
    val accountName: String? = null,
    val accountNoMasked: String? = null,
    val createTime: String? = null
)
