/*
 * Turns a per-item content type function into an index-based lookup by reading the held evidence
 * list at each index.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence

class ItemContentTypeLookupAlt(
    private val contentType: (PendingEvidence) -> Any?,
    private val items: List<PendingEvidence>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
