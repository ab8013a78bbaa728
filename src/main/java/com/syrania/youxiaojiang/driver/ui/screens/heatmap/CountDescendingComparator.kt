/*
 * Orders heatmap points by count, highest first, for use with sortedWith.
 */
package com.syrania.youxiaojiang.driver.ui.screens.heatmap

import com.syrania.youxiaojiang.driver.data.model.HeatmapPoint

internal class CountDescendingComparator : Comparator<HeatmapPoint> {
    /**
     * Equal counts return 0, so a stable sort keeps their input order.
     */
    override fun compare(a: HeatmapPoint, b: HeatmapPoint): Int = compareByDescending<HeatmapPoint> { it.count }.compare(a, b)
}
