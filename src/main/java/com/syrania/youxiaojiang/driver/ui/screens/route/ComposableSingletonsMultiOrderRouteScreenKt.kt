/*
 * Holds the multi-order route screen's top-bar content (a bold 17sp title and a back arrow) as
 * composable lambdas stored on one object, so each lambda is created once and shared by every
 * caller.
 */
package com.syrania.youxiaojiang.driver.ui.screens.route

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Both lambdas take no parameters and capture no state, so one stored instance of each suits every
 * use inside this module.
 */
object ComposableSingletonsMultiOrderRouteScreenKt {

    // Top bar title of the multi-order route screen.
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "多单路线建议",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Back navigation icon.
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
