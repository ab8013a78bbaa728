package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverRating
import com.syrania.youxiaojiang.driver.data.model.RatingsSummary

// Reloads the rating summary and the rating list into the screen state.
internal suspend fun launchRatingsReload(
    summary: MutableState<RatingsSummary>,
    ratings: MutableState<List<DriverRating>>
) {
    // The two loads run one after the other, so if list() fails, the new summary stays beside the
    // old ratings.
    summary.value = NetworkModule.driverP2Api.ratingsSummary()
    ratings.value = NetworkModule.driverP2Api.ratings()
}
