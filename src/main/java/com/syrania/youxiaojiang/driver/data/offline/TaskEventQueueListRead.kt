/*
 * Pairs pending events read from a list with a top-level corruption flag.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal data class TaskEventQueueListRead(
    val events: List<PendingTaskEvent>,
    val topLevelCorrupt: Boolean
)
