/*
 * Wrapper for driver statistics; today is null when no figures are present.
 */
package com.syrania.youxiaojiang.driver.data.model

data class DriverStatsDto(
    val today: DriverTodayStat? = null
)
