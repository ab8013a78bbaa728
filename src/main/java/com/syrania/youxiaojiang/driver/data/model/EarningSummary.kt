/*
 * Sums earnings as a total, a task count, a keyed breakdown and a daily trend list.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

/**
 * Every field defaults to zero or empty.
 */
data class EarningSummary(
    /** 总金额 */
    val totalAmount: BigDecimal = BigDecimal.ZERO,
    /** 任务数 */
    val taskCount: Int = 0,
    val breakdown: Map<String, BigDecimal> = emptyMap(),
    val dailyTrend:List<DailyEarningTrend> = emptyList()
)
