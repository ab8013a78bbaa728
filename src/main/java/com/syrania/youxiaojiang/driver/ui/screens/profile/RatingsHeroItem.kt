/*
 * Renders a lazy list item by passing the current summary value to HeroAvg.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.RatingsSummary

@Composable
internal fun LazyItemScope.RatingsHeroItem(summary: MutableState<RatingsSummary>) {
    // Reading value during composition recomposes this item whenever the summary is replaced.
    HeroAvg(summary.value)
}
