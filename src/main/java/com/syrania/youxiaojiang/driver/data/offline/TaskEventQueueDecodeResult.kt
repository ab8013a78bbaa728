/*
 * Decoded events plus per-entry corruptions, and whether the top-level array parsed.
 */
package com.syrania.youxiaojiang.driver.data.offline

data class TaskEventQueueDecodeResult(
    val events: List<PendingTaskEvent>,
    val corruptions: List<TaskEventQueueCorruption>,
    val topLevelArrayValid: Boolean,
)
