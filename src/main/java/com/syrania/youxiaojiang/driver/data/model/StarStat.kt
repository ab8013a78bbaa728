/*
 * Holds a count with its percentage; both default to zero.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

data class StarStat(
    val count: Long = 0,
    val percent: BigDecimal = BigDecimal.ZERO,
)
