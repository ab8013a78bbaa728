package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

/**
 * 提现响应
 */
data class WithdrawResp(
    val withdrawalNo: String,
    val clientRequestId: String,
    val withdrawAmount: BigDecimal,
    val remainingBalance: BigDecimal,
    val status: String,
    val paymentStatus: String? = null,
    val idempotentReplay: Boolean = false,
    val message: String? = null
)
