/*
 * Reloads the task plaza by writing straight into the Compose state holders the caller passes in.
 * It sets loading, refreshes online and dispatch status, fetches plaza tasks, then clears loading.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

/**
 * 刷新：置 loading → 拉在线状态 → 拉广场任务 → 清 loading。
 */
internal suspend fun refreshPlaza(
    loadingState: MutableState<Boolean>,
    ctx: Context,
    onlineState: MutableState<Boolean>,
    dispatchEligibleState: MutableState<Boolean?>,
    dispatchStatusState: MutableState<String?>,
    dispatchStatusTextState: MutableState<String?>,
    distanceKmState: MutableIntState,
    prevTaskIdsState: MutableState<Set<Long>?>,
    tasksState: MutableState<List<DeliveryTask>>,
    loadErrorState: MutableState<String?>,
    servicePhoneState: MutableState<String>,
) {
    // This is set before any network work, so the UI can show progress for the whole sequence.
    loadingState.value = true
    // Both calls suspend and run in order, so the status refresh has finished writing
    // dispatchEligibleState before fetchPlaza receives that same state.
    fetchStatus(ctx, onlineState, dispatchEligibleState, dispatchStatusState, dispatchStatusTextState)
    fetchPlaza(
        distanceKmState,
        prevTaskIdsState,
        ctx,
        dispatchEligibleState,
        tasksState,
        loadErrorState,
        servicePhoneState,
    )
    // This line is reached only when both fetches return normally.
    loadingState.value = false
}
