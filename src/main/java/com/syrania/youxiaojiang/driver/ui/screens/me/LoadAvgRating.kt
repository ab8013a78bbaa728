/*
 * Suspending loader that writes the driver's average rating from the ratings summary into
 * avgRating.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule

/**
 * 拉司机平均评分。没有任何评分时置为 null。
 */
suspend fun loadAvgRating(avgRating: MutableState<Double?>) {
    // For example, 12 ratings averaging 4.8 store 4.8, and 0 ratings store null; any exception is
    // caught, so this never throws.
    runCatching { NetworkModule.driverP2Api.ratingsSummary() }
        .onSuccess { s ->
            avgRating.value = if (s.totalRatings > 0) s.avgRating.toDouble() else null
        }
    // 请求失败时保持原值不变
}
