/*
 * Navigates to the evidence upload route for this task, passing the task id and the type pickup as
 * query parameters.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.navigation.NavController

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

internal class PickupEvidenceNavAction(
    private val nav: NavController,
    private val task: DeliveryTask,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("evidence_upload?taskId=${task.id}&type=pickup")
    }
}
