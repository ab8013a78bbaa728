package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.ui.Routes

/**
 * Opens the delivery task that the pending evidence belongs to.
 */
internal class DeliveryTaskNavAction(
    private val nav: NavController,
    private val evidence: PendingEvidence,
) : Function0<Unit> {
    /**
     * The route is built from the evidence's task id, so each invocation opens that task's detail
     * screen.
     */
    override fun invoke() {
        nav.navigate(Routes.deliveryTaskDetail(evidence.taskId))
    }
}
