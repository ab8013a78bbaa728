/*
 * Renders a line of text in the theme's hot color; it can only be called inside a lazy list item.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

@Composable
internal fun LazyItemScope.HotTextItem(text: String) {
    Text(text, color = YxjColor.hot)
}
