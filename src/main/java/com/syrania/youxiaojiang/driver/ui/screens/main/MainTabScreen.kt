package com.syrania.youxiaojiang.driver.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

/**
 * Route "main?tab={tab}": the main frame opened on the tab named by the nullable argument.
 */
@Composable
fun MainTabScreen(nav: NavController, logoutInFlight: Boolean, onLogout: () -> Unit) {
    // Read once, while this destination is the current entry.
    val tab = remember { nav.currentBackStackEntry?.arguments?.getString("tab") }
    MainScreen(nav, logoutInFlight, tab, onLogout)
}
