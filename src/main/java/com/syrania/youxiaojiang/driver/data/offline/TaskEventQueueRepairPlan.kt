/*
 * Bundles a queue decode result with a map of string updates.
 */
package com.syrania.youxiaojiang.driver.data.offline

data class TaskEventQueueRepairPlan(
    val decoded: TaskEventQueueDecodeResult,
    val updates: Map<String, String>
)
