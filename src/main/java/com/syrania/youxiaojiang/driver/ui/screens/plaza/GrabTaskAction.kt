/*
 * Starts a grab for one delivery task: a refused dispatch check shows the status text in a long
 * toast, otherwise the task gets a request id and becomes the task awaiting confirmation.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId

internal class GrabTaskAction(private val ctx: Context, private val visibleDispatchStatusText: String, private val grabRequestIds: SnapshotStateMap<Long, String>, private val task: DeliveryTask, private val dispatchEligible: MutableState<Boolean?>, private val confirmTask: MutableState<DeliveryTask?>) : Function0<Unit> {
    override operator fun invoke() {
        // Only a result equal to false stops the grab.
        if (isDispatchEligible(dispatchEligible) == false) {
            Toast.makeText(ctx, visibleDispatchStatusText, Toast.LENGTH_LONG).show()
            return
        }
        // Assign a request id to the task only once
        val id = task.id
        if (grabRequestIds[id] == null) grabRequestIds[id] = DriverRequestId.newId()
        // Set last, so the request id is already stored when confirmation begins.
        confirmTask.value = task
    }
}
