/*
 * Draws a back-arrow icon button that pops the given NavController's back stack when clicked,
 * using PopBackStackAction as its click handler.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class NavBackIconButtonContent(
    private val nav: NavController
) {

    @Composable
    operator fun invoke() {
        // Each recomposition creates a new PopBackStackAction, and every instance wraps the same
        // NavController.
        IconButton(
            onClick = PopBackStackAction(nav = nav),
            content = {
                Icon(Icons.Default.ArrowBack, contentDescription = null)
            }
        )
    }
}
