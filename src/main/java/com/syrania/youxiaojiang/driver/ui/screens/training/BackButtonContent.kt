/*
 * Draws an arrow icon button that pops the top entry off the given back stack when tapped.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun BackButtonContent(nav: NavController) {
    IconButton(onClick = { nav.popBackStack() }) {
        // A null description marks the icon as decorative for accessibility services.
        Icon(Icons.Filled.ArrowBack, contentDescription = null)
    }
}
