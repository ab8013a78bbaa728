/*
 * Holds one day's earnings amount, keyed by a date string.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

data class DailyEarningTrend(
    val date: String,
    val amount: BigDecimal
)
