/*
 * Starts the hall and mine task list loads side by side in the caller's scope. Each load gets its
 * own request gate, loading flag, list and error state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.ui.state.LatestRequestGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.loadServiceTasks(
    hallRequestGate: LatestRequestGate,
    hallLoading: MutableState<Boolean>,
    hall: MutableState<List<Map<String, Any?>>>,
    hallError: MutableState<String?>,
    mineRequestGate: LatestRequestGate,
    mineLoading: MutableState<Boolean>,
    mine: MutableState<List<Map<String, Any?>>>,
    mineError: MutableState<String?>
) {
    // Separate launches let both requests run at once, and the function returns without waiting
    // for either.
    launch { loadHallTasks(hallRequestGate, hallLoading, hall, hallError) }
    launch { loadMineTasks(mineRequestGate, mineLoading, mine, mineError) }
}
