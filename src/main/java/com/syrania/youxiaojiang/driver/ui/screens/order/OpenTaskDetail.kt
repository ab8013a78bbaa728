/*
 * Click handler that navigates to the delivery-task detail route that Routes.deliveryTaskDetail
 * builds from the given task id.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.navigation.NavController

import com.syrania.youxiaojiang.driver.ui.Routes

internal class OpenTaskDetail(private val nav: NavController) : (Long) -> Unit {
    override fun invoke(taskId: Long) {
        nav.navigate(Routes.deliveryTaskDetail(taskId))
    }
}
