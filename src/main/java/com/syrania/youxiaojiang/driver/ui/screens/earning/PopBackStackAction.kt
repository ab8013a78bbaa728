/*
 * Wraps popBackStack as a no-argument callback and ignores the Boolean it returns.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.navigation.NavController

class PopBackStackAction(
    private val nav: NavController
) : Function0<Unit> {

    override fun invoke() {
        nav.popBackStack()
    }
}
