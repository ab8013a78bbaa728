package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared composable lambdas used by the safety training screen. */
object ComposableSingletonsSafetyTrainingScreenKt {
    // Top bar title
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "安全培训中心",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    // Back navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }
}
