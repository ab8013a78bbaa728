/*
 * Shows a text back button that pops the top destination off the navigation back stack when
 * tapped.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun DriverSupportChatBackButton(nav: NavController) {
    IconButton(onClick = { nav.popBackStack() }, content = { Text("返回") })
}
