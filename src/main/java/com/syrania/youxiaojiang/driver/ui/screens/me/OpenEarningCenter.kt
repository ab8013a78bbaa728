/*
 * Click handler that navigates to the "earning_center" route on the given NavController.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import androidx.navigation.NavController

/**
 * 打开"收益中心"。
 */
internal class OpenEarningCenter(private val nav: NavController) : () -> Unit {
    override fun invoke() {
        nav.navigate("earning_center")
    }
}
