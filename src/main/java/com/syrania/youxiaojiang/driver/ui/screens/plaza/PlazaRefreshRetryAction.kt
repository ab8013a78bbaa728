/*
 * Runs a retry with the same steps as a refresh: loading is raised, the status is fetched, then
 * the plaza tasks, and loading is lowered after both return.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

internal suspend fun plazaRefreshRetryAction(loading: MutableState<Boolean>, ctx: Context, online: MutableState<Boolean>, dispatchEligible: MutableState<Boolean?>, dispatchStatus: MutableState<String?>, dispatchStatusText: MutableState<String?>, distanceKm: MutableIntState, prevTaskIds: MutableState<Set<Long>?>, tasks: MutableState<List<DeliveryTask>>, loadError: MutableState<String?>, servicePhone: MutableState<String>) {
    setLoading(loading, true)
    fetchStatus(ctx, online, dispatchEligible, dispatchStatus, dispatchStatusText)
    // Waits for fetchStatus to return first; the two calls are handed the same ctx and
    // dispatchEligible state.
    fetchPlaza(distanceKm, prevTaskIds, ctx, dispatchEligible, tasks, loadError, servicePhone)
    setLoading(loading, false)
}
