/*
 * Loads the plaza task list under the loading flag: the flag is set true, the suspending plaza
 * fetch runs and returns, and only then is the flag cleared.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

internal suspend fun plazaLoadFetchAction(loading: MutableState<Boolean>, distanceKm: MutableIntState, prevTaskIds: MutableState<Set<Long>?>, ctx: Context, dispatchEligible: MutableState<Boolean?>, tasks: MutableState<List<DeliveryTask>>, loadError: MutableState<String?>, servicePhone: MutableState<String>) {
    setLoading(loading, true)
    fetchPlaza(distanceKm, prevTaskIds, ctx, dispatchEligible, tasks, loadError, servicePhone)
    setLoading(loading, false)
}
