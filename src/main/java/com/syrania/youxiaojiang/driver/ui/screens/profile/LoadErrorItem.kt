/*
 * Renders a tappable warning line in a lazy list after a load failure. Tapping it increments
 * reloadKey, which the caller can watch to start a reload.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

@Composable
internal fun LazyItemScope.LoadErrorItem(
    loadError: MutableState<String?>,
    reloadKey: MutableState<Int>,
) {
    // The text appends to the error message a note that this month's last successful data is kept,
    // plus a tap-to-retry prompt.
    Text(
        "${loadError.value}，当前保留本月上次成功数据。点此重试",
        modifier = Modifier
            .clickable { reloadKey.value = reloadKey.value + 1 }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = YxjColor.warning,
        fontSize = 12.sp,
    )
}
