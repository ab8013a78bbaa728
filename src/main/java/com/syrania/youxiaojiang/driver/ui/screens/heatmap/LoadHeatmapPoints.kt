/*
 * Fetches heatmap points from the driver API, stores them sorted by descending count, then clears
 * the loading flag whether or not the request succeeded.
 */
package com.syrania.youxiaojiang.driver.ui.screens.heatmap

import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.HeatmapPoint

internal suspend fun loadHeatmapPoints(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    points: androidx.compose.runtime.MutableState<List<HeatmapPoint>>
) {
    // runCatching catches the failure, so on error points keeps its previous list.
    runCatching { NetworkModule.driverP3Api.heatmap() }
        .onSuccess { pts ->
            points.value = pts.sortedWith(CountDescendingComparator())
        }
    // Runs after success or failure, so loading ends in both cases.
    loading.value = false
}
