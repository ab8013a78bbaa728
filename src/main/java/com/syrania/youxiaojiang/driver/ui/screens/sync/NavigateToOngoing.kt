/*
 * A no-argument callback that, when invoked, navigates the given controller to the main route
 * built with "ongoing".
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.ui.Routes

internal class NavigateToOngoing(
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.main("ongoing"))
    }
}
