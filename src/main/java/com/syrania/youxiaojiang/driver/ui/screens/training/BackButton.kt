/*
 * Draws a back-arrow icon button that pops the navigation back stack through NavBackAction when
 * tapped.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Navigation icon of the exam screen's top bar
internal class BackButton(private val nav: NavController) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = NavBackAction(nav)) {
            // The null content description leaves this icon without a spoken label.
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
        }
    }
}
