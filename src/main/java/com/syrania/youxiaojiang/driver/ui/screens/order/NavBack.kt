/*
 * Click action that pops the NavController back stack once, ignoring the Boolean result.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.navigation.NavController

internal class NavBack(private val nav: NavController) : () -> Unit {
    override fun invoke() { nav.popBackStack() }
}
