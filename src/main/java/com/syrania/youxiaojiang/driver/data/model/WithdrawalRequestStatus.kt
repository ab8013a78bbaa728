package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

/**
 * 提现申请状态。
 */
data class WithdrawalRequestStatus(
    val found: Boolean = false,
    val clientRequestId: String,
    val withdrawalNo: String? = null,
    val status: String? = null,
    val amount: BigDecimal? = null
)
