/*
 * One heatmap point: a coordinate with a count and an optional area name.
 */
package com.syrania.youxiaojiang.driver.data.model

data class HeatmapPoint(
    /** 纬度 */
    val lat: Double,
    /** 经度 */
    val lng: Double,
    val count: Int,
    /** 区域名称 */
    val areaName: String? = null
)
