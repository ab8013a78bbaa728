/*
 * Fills a lazy list for the ratings screen: a summary header and stats, an optional recent-tags
 * cloud, then either an empty placeholder or one card per rating, with 12 dp spacers between
 * sections. The summary and ratings states are read while the list content is built. The reply
 * target and reply text states are only written, from each card's reply click.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.driver.data.model.DriverRating
import com.syrania.youxiaojiang.driver.data.model.RatingsSummary
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty

internal fun LazyListScope.ratingsLazyColumnContent(
    summaryDelegate: MutableState<RatingsSummary?>,
    ratingsDelegate: MutableState<List<DriverRating>>,
    replyTargetDelegate: MutableState<DriverRating?>,
    replyTextDelegate: MutableState<String>,
) {
    item { RatingsSummaryHeader(summaryDelegate) }
    item { Spacer(Modifier.height(12.dp)) }
    item { RatingsSummaryDetail(summaryDelegate) }
    item { Spacer(Modifier.height(12.dp)) }

    // The tags section is only shown when the summary carries any recent tags.
    val recentTags = summaryDelegate.component1()?.recentTags ?: emptyMap()
    if (recentTags.isNotEmpty()) {
        item { RatingsRecentTags(recentTags) }
        item { Spacer(Modifier.height(12.dp)) }
    }

    // Together with the spacer before it, this leaves 24 dp above the ratings whether or not the
    // tags section is shown.
    item { Spacer(Modifier.height(12.dp)) }
    if (ratingsDelegate.component1().isEmpty()) {
        item { YxjEmpty("暂无评价") }
    } else {
        // Items are keyed by rating id so each card's item state follows its rating across
        // reloads, and ids must be unique because LazyColumn rejects duplicate keys.
        items(ratingsDelegate.component1(), key = { r -> r.id }) { r ->
            RatingsItemBody(r, replyTargetDelegate, replyTextDelegate)
        }
    }
    item { Spacer(Modifier.height(12.dp)) }
}

@Composable
private fun RatingsSummaryHeader(summary: MutableState<RatingsSummary?>) {
    val s by summary

    // A missing summary shows a placeholder here, and the detail row below then renders nothing.
    s?.let { ratingsSummary ->
        HeroAvg(ratingsSummary)
    } ?: run {
        YxjEmpty("暂无评分数据")
    }
}

@Composable
private fun RatingsSummaryDetail(summary: MutableState<RatingsSummary?>) {
    val s by summary

    s?.let { ratingsSummary ->
        StatsRow(ratingsSummary)
    }
}

@Composable
private fun RatingsRecentTags(tags: Map<String, Int>) {
    TagsCloud(tags)
}

@Composable
private fun RatingsItemBody(
    r: DriverRating,
    replyTarget: MutableState<DriverRating?>,
    replyText: MutableState<String>,
) {
    RatingCard(
        rating = r,
        onReplyClick = {
            replyTarget.component2()(r)
            replyText.component2()("")
        },
    )
}
