/*
 * Holds the scan screen's back arrow as one composable lambda, created once and shared by all
 * callers.
 */
package com.syrania.youxiaojiang.driver.ui.screens.scan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The lambda captures no state, so one instance serves every use.
 */
object ComposableSingletonsScanScreenKt {

    // Back navigation icon.
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
