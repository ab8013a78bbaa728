/*
 * Renders one row of the plaza's lazy list. The row shows the task at the given index as a
 * PlazaTaskCard, with a flag that is true when dispatch eligibility reads false. The card also
 * gets a GrabTaskAction built from the shared context, status text, request-id map and
 * confirm-task state. A 12dp gap follows the card.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

internal class PlazaTaskItem(
    private val items: List<DeliveryTask>,
    private val dispatchEligible: MutableState<Boolean?>,
    private val ctx: Context,
    private val visibleDispatchStatusText: String,
    private val grabRequestIds: SnapshotStateMap<Long, String>,
    private val confirmTask: MutableState<DeliveryTask?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this lookup throws. The same task object feeds both
        // the card and its grab action.
        val task = items[i]
        PlazaTaskCard(
            task,
            isDispatchEligible(dispatchEligible) == false,
            GrabTaskAction(
                ctx = ctx,
                visibleDispatchStatusText = visibleDispatchStatusText,
                grabRequestIds = grabRequestIds,
                task = task,
                dispatchEligible = dispatchEligible,
                confirmTask = confirmTask
            )
        )
        Spacer(Modifier.height(12.dp))
    }
}
