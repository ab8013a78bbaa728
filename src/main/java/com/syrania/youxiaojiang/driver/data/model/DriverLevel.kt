/*
 * Describes a driver level tier with optional thresholds on task count, average rating and
 * completion rate.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

data class DriverLevel(
    val id: Long?,
    val level: Int,
    val name: String,
    val iconColor: String? = null,
    val minTaskCount: Int? = null,
    val minAvgRating: BigDecimal? = null,
    val minCompletionRate: BigDecimal? = null,
    val description: String? = null
)
