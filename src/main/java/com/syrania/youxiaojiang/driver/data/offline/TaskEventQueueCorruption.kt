/*
 * Records one corrupt queue entry: its position, raw text and reason.
 */
package com.syrania.youxiaojiang.driver.data.offline

data class TaskEventQueueCorruption(
    val index: Int,
    val rawEntry: String,
    val reason: String,
)
