package com.syrania.youxiaojiang.driver.ui.screens.me

/**
 * Today's driver statistics: order count, delivered count, mileage and income.
 */
data class ValidatedDriverTodayStat(
    val orderCount: Int,
    val deliveredCount: Int,
    val mileageKm: Double,
    val income: Double,
)
