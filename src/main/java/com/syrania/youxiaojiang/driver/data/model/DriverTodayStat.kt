/*
 * Today's order count, delivered count, mileage and income, each null when absent.
 */
package com.syrania.youxiaojiang.driver.data.model

data class DriverTodayStat(
    val orderCount: Int? = null,
    val deliveredCount: Int? = null,
    val mileageKm: Double? = null,
    val income: Double? = null
)
