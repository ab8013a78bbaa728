/*
 * Draws a back-arrow icon button that, when tapped, pops the current destination off the held
 * NavController's back stack. Callers invoke the instance like a composable function.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class CourseBackButtonContent(private val nav: NavController) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { nav.popBackStack() },
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) },
        )
    }
}
