package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

@Composable
internal fun LazyItemScope.HotTextItemSecond(text: String) {
    // Same rendering as HotTextItemFirst: hot theme color, lazy items only.
    Text(text, color = YxjColor.hot)
}
