package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

/** 可提现额度摘要。 */
data class WithdrawableSummary(
    val availableBalance: BigDecimal = BigDecimal.ZERO,
    val minWithdrawAmount: BigDecimal = BigDecimal.ONE,
    val paymentMethod: String = "bank_transfer"
)
