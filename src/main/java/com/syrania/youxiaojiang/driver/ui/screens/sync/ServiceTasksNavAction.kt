/*
 * A no-argument callback that pushes the literal service_tasks route onto the given controller.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.navigation.NavController

/**
 * Opens the service task list.
 */
internal class ServiceTasksNavAction(
    private val nav: NavController,
) : Function0<Unit> {
    override fun invoke() {
        nav.navigate("service_tasks")
    }
}
