/*
 * Adapts a per-event content-type function to the index-based (Int) -> Any? shape of Compose lazy
 * list contentType parameters.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent

internal class OrphanEventItemContentType(
    private val contentType: (PendingTaskEvent) -> Any?,
    private val items: List<PendingTaskEvent>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
