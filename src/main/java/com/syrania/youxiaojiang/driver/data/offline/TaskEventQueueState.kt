/*
 * Pending and failed events, without the integrity blockers a snapshot carries.
 */
package com.syrania.youxiaojiang.driver.data.offline

data class TaskEventQueueState(
    val pending: List<PendingTaskEvent>,
    val failed: List<PendingTaskEvent>,
)
