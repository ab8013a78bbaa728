/*
 * Filters delivery tasks for the ongoing worklist: recoveryTaskIds reports failed task IDs that no
 * visible task carries, and select keeps tasks passing both a status filter and a trimmed text
 * query.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

object TaskWorklistPolicy {
    fun recoveryTaskIds(
        visibleTasks: List<DeliveryTask>,
        failedTaskIds: List<Long>
    ): Set<Long> {
        val visibleIds = visibleTasks.map { it.id }.toSet()
        // Duplicates collapse into the set: visible IDs {1, 2} and failed [2, 3, 3] give {3}.
        return failedTaskIds.filterNot(visibleIds::contains).toSet()
    }

    fun select(
        tasks: List<DeliveryTask>,
        filter: TaskWorklistFilter,
        query: String,
        attentionTaskIds: Set<Long>
    ): List<DeliveryTask> {
        val normalizedQuery = query.trim()
        return tasks.filter { task ->
            val statusMatches = when (filter) {
                TaskWorklistFilter.ALL -> true
                TaskWorklistFilter.PICKUP -> task.status == "accepted"
                TaskWorklistFilter.DELIVERY -> task.status == "picked" || task.status == "arrived"
                // Attention also takes tasks whose codCollectionStatus is "rejected", whatever
                // their delivery status.
                TaskWorklistFilter.ATTENTION -> task.id in attentionTaskIds ||
                    task.codCollectionStatus == "rejected"
            }
            // Null fields are skipped, and matching ignores case, so query " ab12 " matches
            // orderNo "AB123".
            val queryMatches = normalizedQuery.isEmpty() || listOfNotNull(
                task.id.toString(),
                task.orderNo,
                task.pickupAddress,
                task.deliveryAddress,
                task.customerName,
                task.goodsDesc
            ).any { it.contains(normalizedQuery, ignoreCase = true) }
            statusMatches && queryMatches
        }
    }
}
