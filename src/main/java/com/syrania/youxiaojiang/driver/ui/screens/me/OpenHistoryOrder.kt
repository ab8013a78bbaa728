/*
 * Click handler that navigates to the "history_order" route on the given NavController.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import androidx.navigation.NavController

internal class OpenHistoryOrder(private val nav: NavController) : () -> Unit {
    override fun invoke() {
        nav.navigate("history_order")
    }
}
