/*
 * Adds one RatingCard per rating to a lazy list; each card's callback makes that rating the reply
 * target and clears the draft text.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syrania.youxiaojiang.driver.data.model.DriverRating

internal fun LazyListScope.ratingItems(
    ratings: List<DriverRating>,
    replyTarget: MutableState<DriverRating?>,
    replyText: MutableState<String>
) {
    // Keying by id keeps item state with its rating across reorders; duplicate ids make the lazy
    // list throw.
    items(ratings, key = { it.id }) { r ->
        // The reply callback is remembered per rating.
        RatingCard(r, remember(r) {
            {
                replyTarget.value = r
                // Clearing stops text drafted for an earlier target from carrying over.
                replyText.value = ""
            }
        })
    }
}
