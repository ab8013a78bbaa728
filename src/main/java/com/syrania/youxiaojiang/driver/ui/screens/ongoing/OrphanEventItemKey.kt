/*
 * Adapts a per-event key function to the index-based, non-null (Int) -> Any shape of Compose lazy
 * list keys.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent

internal class OrphanEventItemKey(
    private val key: (PendingTaskEvent) -> Any,
    private val items: List<PendingTaskEvent>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
