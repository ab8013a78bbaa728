/*
 * Builds a back-button slot lambda that pops the navigation back stack when tapped, drawing its
 * icon from levelBackIcon.
 */
package com.syrania.youxiaojiang.driver.ui.screens.level

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal fun driverLevelBackIcon(nav: NavController): @Composable () -> Unit {
    return {
        IconButton(onClick = { nav.popBackStack() }, content = levelBackIcon)
    }
}
