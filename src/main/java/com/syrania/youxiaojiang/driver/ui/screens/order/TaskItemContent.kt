/*
 * Renders the task at index i as a DriverTaskCard whose click reports that task's id to
 * onTaskClick.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

@Composable
fun LazyItemScope.TaskItemContent(
    items: List<DeliveryTask>,
    i: Int,
    onTaskClick: (Long) -> Unit,
) {
    // items[i] throws when i is outside the list, so i must be a valid index.
    val task = items[i]
    DriverTaskCard(task, TaskClick(onTaskClick, task))
}
