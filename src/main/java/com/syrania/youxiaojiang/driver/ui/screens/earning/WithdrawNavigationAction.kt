/*
 * Callback that navigates to the "withdraw" route, which the navigation graph must declare.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.navigation.NavController

class WithdrawNavigationAction(
    private val nav: NavController
) : Function0<Unit> {

    override fun invoke() {
        nav.navigate("withdraw")
    }
}
