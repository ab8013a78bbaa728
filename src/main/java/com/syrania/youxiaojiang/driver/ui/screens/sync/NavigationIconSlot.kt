/*
 * Top-bar back button that pops the navigation back stack.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun NavigationIconSlot(nav: NavController) {
    // The Boolean result of popBackStack is ignored, so when nothing can be popped the click has
    // no effect.
    IconButton(onClick = { nav.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
