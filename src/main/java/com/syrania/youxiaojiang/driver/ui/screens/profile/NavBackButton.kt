/*
 * Back-arrow icon button that pops the given NavController's back stack when tapped.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun NavBackButton(nav: NavController) {
    // The Boolean returned by popBackStack is discarded.
    IconButton(onClick = { nav.popBackStack() }) {
        androidx.compose.material3.Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }
}
