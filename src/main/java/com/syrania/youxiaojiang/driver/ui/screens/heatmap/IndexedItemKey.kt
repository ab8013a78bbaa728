/*
 * Turns a key function of index and point into one of index alone, looking the point up in items.
 */
package com.syrania.youxiaojiang.driver.ui.screens.heatmap

import com.syrania.youxiaojiang.driver.data.model.HeatmapPoint

private class IndexedItemKey(
    private val key: (Int, HeatmapPoint) -> Any,
    private val items: List<HeatmapPoint>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
