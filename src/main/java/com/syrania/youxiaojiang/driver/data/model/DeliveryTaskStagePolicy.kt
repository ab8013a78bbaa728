/*
 * Maps a task's status string to a progress step, allowed actions and a display label; an accepted
 * task counts as departed once startedAt is non-blank.
 */
package com.syrania.youxiaojiang.driver.data.model

object DeliveryTaskStagePolicy {

    /**
     * Unknown statuses, including canceled, fall back to step 0.
     */
    fun currentStep(task: DeliveryTask): Int = when (task.status) {
        "accepted" -> if (task.startedAt.isNullOrBlank()) 0 else 1
        "picked" -> 2
        "arrived" -> 3
        "delivered" -> 4
        else -> 0
    }

    fun canStart(task: DeliveryTask): Boolean =
        task.status == "accepted" && task.startedAt.isNullOrBlank()

    fun canUploadPickup(task: DeliveryTask): Boolean =
        task.status == "accepted" && !task.startedAt.isNullOrBlank()

    /**
     * Unlisted statuses show the raw status string.
     */
    fun statusText(task: DeliveryTask): String = when (task.status) {
        "accepted" -> if (task.startedAt.isNullOrBlank()) "已接单，待出发" else "已出发，前往取货"
        "picked" -> "已取货"
        "arrived" -> "已到达"
        "delivered" -> "已送达"
        "canceled" -> "已取消"
        else -> task.status
    }
}
