/*
 * Passes the tags map unchanged to TagsCloud within a lazy list item.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RatingsTagsItem(tags: Map<String, Int>) {
    TagsCloud(tags)
}
