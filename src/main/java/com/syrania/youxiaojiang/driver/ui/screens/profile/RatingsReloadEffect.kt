package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DriverRating
import com.syrania.youxiaojiang.driver.data.model.RatingsSummary

// Reloads the rating summary and the rating list into the screen state.
internal suspend fun launchRatingsReload(
    summary: MutableState<RatingsSummary>,
    ratings: MutableState<List<DriverRating>>
) {
    // The two loads run one after the other, so if list() fails, the new summary stays beside the
    // old ratings.
    summary.value = RatingApi.summary()
    ratings.value = RatingApi.list()
}
