package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed-text lambdas kept as single instances. The two RowScope ones need a row-scoped slot;
 * searchPlaceholder takes no receiver.
 */
internal object ComposableSingletonsTaskWorklistControlsKt {
    val clearFiltersText: @Composable (RowScope.() -> Unit) = {
        Text("清空筛选")
    }

    val syncStatusText: @Composable (RowScope.() -> Unit) = {
        Text("同步与定位状态")
    }

    val searchPlaceholder: @Composable (() -> Unit) = {
        Text("搜索任务号、地址或收件人")
    }
}
