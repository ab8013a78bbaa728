/*
 * Shows the stored load error as a tappable warning line inside a lazy list item. Tapping it runs
 * ReloadOnClick, which bumps reloadKey so that code reading that counter can start a new load.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

// 加载失败提示条：显示错误信息，点击后重试。
@Composable
internal fun LazyItemScope.ErrorBanner(
    loadError: MutableState<String?>,
    reloadKey: MutableState<Int>,
) {
    // remember with no keys builds one ReloadOnClick per composition, so the click action stays
    // the same object across recompositions and keeps the reloadKey from the first composition.
    val onRetry = remember { ReloadOnClick(reloadKey) }
    // Reads loadError.value here, so the text recomposes whenever the error message changes.
    Text(
        text = "${loadError.value}，当前保留上次成功数据。点此重试",
        modifier = Modifier.clickable(onClick = onRetry).padding(horizontal = 16.dp, vertical = 10.dp),
        color = YxjColor.warning,
        fontSize = 12.sp,
    )
}
