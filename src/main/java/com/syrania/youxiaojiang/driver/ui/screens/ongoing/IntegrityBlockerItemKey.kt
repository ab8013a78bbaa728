/*
 * Adapts a per-blocker key function to the index-based (Int) -> Any shape of Compose lazy list
 * keys, so a key can never be null.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import com.syrania.youxiaojiang.driver.data.offline.TaskEventQueueIntegrityBlocker

internal class IntegrityBlockerItemKey(
    private val key: (TaskEventQueueIntegrityBlocker) -> Any,
    private val items: List<TaskEventQueueIntegrityBlocker>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
