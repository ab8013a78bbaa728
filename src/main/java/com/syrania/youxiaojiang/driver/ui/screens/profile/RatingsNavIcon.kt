/*
 * An icon button that pops the NavController back stack when pressed.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun RatingsNavIcon(nav: NavController) {
    // If nothing can be popped, popBackStack returns false; that result is ignored.
    IconButton(onClick = { nav.popBackStack() }) {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }
}
