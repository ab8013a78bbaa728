/*
 * Handles a driver's grab of one plaza task. If dispatch eligibility reads false, it shows the
 * status text and closes the confirm dialog. Otherwise it closes the dialog and calls the grab API
 * in the given coroutine scope. Each outcome shows a toast and reloads the plaza through
 * fetchPlaza, which shares the distance, previous-id, task-list, error and service-phone states.
 * On success, onGrabbed runs before the reload.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 抢单回调：校验派单资格后发起抢单，并在结束后刷新广场列表。
 */
internal class GrabTaskClick(
    private val ctx: Context,
    private val visibleDispatchStatusText: String,
    private val grabRequestIds: SnapshotStateMap<Long, String>,
    private val task: DeliveryTask,
    private val scope: CoroutineScope,
    private val dispatchEligible: MutableState<Boolean?>,
    private val confirmTask: MutableState<DeliveryTask?>,
    private val onGrabbed: () -> Unit,
    private val distanceKm: MutableIntState,
    private val prevTaskIds: MutableState<Set<Long>?>,
    private val tasks: MutableState<List<DeliveryTask>>,
    private val loadError: MutableState<String?>,
    private val servicePhone: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Only a false result blocks the grab. The dialog is still cleared, so it does not stay
        // open over a task that was refused.
        if (isDispatchEligible(dispatchEligible) == false) {
            Toast.makeText(ctx, visibleDispatchStatusText, Toast.LENGTH_LONG).show()
            setConfirmTask(confirmTask, null)
            return
        }
        // getOrPut keeps one request id per task id. A retry after a failed grab therefore sends
        // the same id as the first attempt, because the entry leaves the map only on success.
        val requestId = grabRequestIds.getOrPut(task.id) { DriverRequestId.newId() }
        // The dialog is cleared before the coroutine starts, so it closes at once rather than
        // waiting for the network reply.
        setConfirmTask(confirmTask, null)
        scope.launch {
            runCatching {
                NetworkModule.driverP1Api.grab(task.id, requestId)
            }.onSuccess {
                grabRequestIds.remove(task.id)
                Toast.makeText(ctx, "抢单成功! 跳转进行中", Toast.LENGTH_SHORT).show()
                onGrabbed()
                // Refresh the plaza list after a successful grab
                fetchPlaza(
                    distanceKm,
                    prevTaskIds,
                    ctx,
                    dispatchEligible,
                    tasks,
                    loadError,
                    servicePhone
                )
            }.onFailure { e ->
                // Refresh the plaza list after a failed grab
                Toast.makeText(
                    ctx,
                    "抢单失败: ${
                        resolveDispatchFailureText(
                            e.message ?: "已被抢",
                            getServicePhone(servicePhone)
                        )
                    }",
                    Toast.LENGTH_SHORT
                ).show()
                // The failure text falls back to "已被抢" when the exception has no message. It is
                // shaped together with the service phone before being shown.
                fetchPlaza(
                    distanceKm,
                    prevTaskIds,
                    ctx,
                    dispatchEligible,
                    tasks,
                    loadError,
                    servicePhone
                )
            }
        }
    }
}
