/*
 * Holds one driver earning record; amount uses BigDecimal for exact money values, and its
 * timestamps stay as optional strings.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

data class DriverEarning(
    val id: Long,
    val driverId: Long,
    val taskId: Long? = null,
    val type: String,
    val amount: BigDecimal,
    val description: String? = null,
    val status: String,
    val settledAt: String? = null,
    val withdrawnAt: String? = null,
    val earnDate: String? = null,
    val createTime: String? = null
)
