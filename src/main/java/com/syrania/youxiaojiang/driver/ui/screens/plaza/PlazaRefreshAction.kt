/*
 * Refreshes the plaza under the loading flag: the status fetch runs first, then the plaza fetch,
 * and the flag is cleared once both suspend calls have returned.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

internal suspend fun plazaRefreshAction(loading: MutableState<Boolean>, ctx: Context, online: MutableState<Boolean>, dispatchEligible: MutableState<Boolean?>, dispatchStatus: MutableState<String?>, dispatchStatusText: MutableState<String?>, distanceKm: MutableIntState, prevTaskIds: MutableState<Set<Long>?>, tasks: MutableState<List<DeliveryTask>>, loadError: MutableState<String?>, servicePhone: MutableState<String>) {
    setLoading(loading, true)
    fetchStatus(ctx, online, dispatchEligible, dispatchStatus, dispatchStatusText)
    // Starts only after fetchStatus returns, and both calls receive the same ctx and
    // dispatchEligible state.
    fetchPlaza(distanceKm, prevTaskIds, ctx, dispatchEligible, tasks, loadError, servicePhone)
    setLoading(loading, false)
}
