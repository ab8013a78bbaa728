/*
 * A reusable click handler that sends the given controller to one fixed route on each call.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.navigation.NavController

internal class NavigateToRoute(
    private val nav: NavController,
    private val route: String,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(route)
    }
}
