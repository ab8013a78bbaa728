/*
 * Binds one task to a callback that takes a Long id, so a card click passes that task's id on.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

internal class TaskClick(
    private val onTaskClick: (Long) -> Unit,
    private val task: DeliveryTask,
) : () -> Unit {
    override fun invoke() { onTaskClick(task.id) }
}
