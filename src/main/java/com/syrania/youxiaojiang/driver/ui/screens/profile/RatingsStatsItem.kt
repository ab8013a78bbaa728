/*
 * Renders a lazy list item by passing the current summary value to StatsRow.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.RatingsSummary

@Composable
internal fun LazyItemScope.RatingsStatsItem(summary: MutableState<RatingsSummary>) {
    // Reading value here recomposes the row when the summary changes.
    StatsRow(summary.value)
}
