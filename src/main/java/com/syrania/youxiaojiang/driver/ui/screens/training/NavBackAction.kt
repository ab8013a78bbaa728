/*
 * Callback that pops the top destination, discarding popBackStack's Boolean result through
 * Unit.apply.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.navigation.NavController

// onClick = { nav.popBackStack() }
internal class NavBackAction(private val nav: NavController) : () -> Unit {
    override operator fun invoke() = Unit.apply { nav.popBackStack() }
}
