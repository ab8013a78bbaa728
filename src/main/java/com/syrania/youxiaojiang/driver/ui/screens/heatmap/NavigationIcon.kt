/*
 * Provides a back button that pops the navigation back stack when tapped.
 */
package com.syrania.youxiaojiang.driver.ui.screens.heatmap

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun NavigationIcon(nav: NavController) {
    // popBackStack returns false and pops nothing when no entry can be popped; the result is
    // ignored here.
    IconButton(onClick = { nav.popBackStack() }) {
        // The content description is the label screen readers announce for the button.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
