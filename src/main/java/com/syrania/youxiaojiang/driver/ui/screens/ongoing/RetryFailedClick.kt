/*
 * Click handler that retries one failed task event in a coroutine, and blocks a second retry for
 * the same task while one is running. The guard key is the task id plus a retry suffix in the
 * shared busy set. It is added before the launch and removed in a finally block, so it clears even
 * if the retry throws.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetryFailedClick(
    private val failedEvent: PendingTaskEvent?,
    private val task: DeliveryTask,
    private val scope: CoroutineScope,
    private val busyActions: MutableState<Set<String>>,
    private val context: Context,
    private val reloadKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        run {
            // With no failed event, the click does nothing.
            val event = failedEvent ?: return@run
            val busyKey = "${task.id}:retry-failed"
            // A repeat click while this key is present is dropped.
            if (busyKey !in ongoingBusyActions(busyActions)) run {
                busyActions.setOngoingBusyActions(ongoingBusyActions(busyActions) + busyKey)
                scope.launch {
                    try {
                        context.retryFailedEvent(reloadKey, event)
                    } finally {
                        busyActions.setOngoingBusyActions(ongoingBusyActions(busyActions) - busyKey)
                    }
                }
            }
        }
    }
}
