package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/** Shared composable lambdas used by the exam screen. */
object ComposableSingletonsExamScreenKt {
    // Back navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    // Label of the exit text button
    internal val exitButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "退出",
            color = YxjColor.textSecondary,
        )
    }
}
