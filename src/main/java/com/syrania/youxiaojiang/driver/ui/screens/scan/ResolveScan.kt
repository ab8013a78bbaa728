/*
 * Verifies a scanned code with the server, lets DriverScanContract judge it against the requested
 * action and task, then navigates to the matching screen or writes an error to statusMsg. Each
 * state write first checks that epoch still equals requestEpoch, so only the latest scan affects
 * the UI.
 */
package com.syrania.youxiaojiang.driver.ui.screens.scan

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverScanContract
import com.syrania.youxiaojiang.driver.data.model.DriverScanDestination
import com.syrania.youxiaojiang.driver.ui.Routes

internal suspend fun resolveScan(
    epoch: Long,
    normalized: String,
    action: String,
    targetTaskId: Long?,
    nav: NavController,
    requestEpoch: MutableState<Long>,
    statusMsg: MutableState<String?>,
    resolving: MutableState<Boolean>,
) {
    runCatching { NetworkModule.driverP1Api.scanTask(normalized) }.onSuccess { response ->
        // A newer scan request has superseded this one; drop its result.
        if (requestEpoch.value != epoch) return@onSuccess
        val decision = DriverScanContract.decide(action, targetTaskId, response)
        if (!decision.allowed) {
            statusMsg.value = decision.error ?: "二维码未通过任务核对"
            return@onSuccess
        }
        // An allowed decision is expected to carry a destination id; a null id throws here instead
        // of navigating.
        val taskId = decision.destinationId ?: error("Required value was null.")
        when (decision.destination) {
            DriverScanDestination.TASK_DETAIL -> nav.navigate(Routes.deliveryTaskDetail(taskId)) { launchSingleTop = true }
            DriverScanDestination.PICKUP_EVIDENCE -> nav.navigate(Routes.evidenceUpload(taskId, "pickup")) { launchSingleTop = true }
            DriverScanDestination.DELIVERY_EVIDENCE -> nav.navigate(Routes.evidenceUpload(taskId, "delivery")) { launchSingleTop = true }
            null -> statusMsg.value = "二维码未通过任务核对"
        }
    }.onFailure { exception ->
        if (requestEpoch.value == epoch) {
            // Failure messages are cut to 80 characters, and a null or blank message falls back to
            // the network retry hint.
            statusMsg.value = exception.message?.take(80)?.ifBlank { "任务核对失败，请检查网络后重试" } ?: "任务核对失败，请检查网络后重试"
        }
    }
    // Runs after either outcome; a superseded call leaves resolving for the newer request to
    // clear.
    if (requestEpoch.value == epoch) resolving.value = false
}
