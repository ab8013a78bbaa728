package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

@Composable
internal fun LazyItemScope.ProblemItem(text: String) {
    // Same rendering as HotTextItem: hot theme color, lazy items only.
    Text(text, color = YxjColor.hot)
}
