/*
 * Holds fixed composable lambdas for the order list screen: its bold title, its back icon and a
 * line shown while the list refreshes. Because each is a val of a Kotlin object, it is created
 * once and the same instance is passed on every use.
 */
@file:Suppress("FunctionName")

package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

// Composable lambda singletons used by OrderListScreen.
object ComposableSingletonsOrderListScreenKt {
    internal val titleText: @Composable () -> Unit = {
        Text("我的任务", fontWeight = FontWeight.Bold)
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    /**
     * The LazyItemScope receiver makes this a lazy list item. Its 12sp secondary-colored text with
     * 16dp by 8dp padding reads as a status line rather than as a task entry.
     */
    internal val refreshingItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "正在刷新当前状态任务…",
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = YxjColor.textSecondary,
            fontSize = 12.sp,
        )
    }
}
