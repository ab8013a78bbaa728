/*
 * Fills a lazy list with one numbered row per heatmap point, read from shared state filled
 * elsewhere, and can be passed as LazyColumn content.
 */
package com.syrania.youxiaojiang.driver.ui.screens.heatmap

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.driver.data.model.HeatmapPoint

internal class PointsListContent(private val points: androidx.compose.runtime.MutableState<List<HeatmapPoint>>) :
    (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // One read of points.value gives a single list for both the count and the index lookups
        // below.
        val pts = points.value
        // With a null key, items are identified by position rather than by point.
        lazyColumn.items(
            count = pts.size,
            key = null
        ) { index -> val p = pts[index]
                    // Passes a one-based rank: index 0 becomes 1.
                    HeatmapRow(index + 1, p)
                    // The 8 dp gap follows every row, the last one included.
                    Spacer(Modifier.height(8.dp))
        }
    }
}
