/*
 * Back-arrow icon button that pops the navigation back stack through NavBack when tapped.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun NavIconButton(nav: NavController) {
    // A new NavBack is built on every recomposition, so onClick gets a fresh object each time.
    IconButton(
        onClick = NavBack(nav),
    ) {
        Icon(Icons.Filled.ArrowBack, contentDescription = null)
    }
}
