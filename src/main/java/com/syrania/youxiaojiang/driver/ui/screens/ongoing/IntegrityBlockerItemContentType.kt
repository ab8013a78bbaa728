/*
 * Adapts a per-blocker content-type function to the index-based (Int) -> Any? shape of Compose
 * lazy list contentType parameters.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import com.syrania.youxiaojiang.driver.data.offline.TaskEventQueueIntegrityBlocker

internal class IntegrityBlockerItemContentType(
    private val contentType: (TaskEventQueueIntegrityBlocker) -> Any?,
    private val items: List<TaskEventQueueIntegrityBlocker>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
