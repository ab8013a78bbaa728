/*
 * Turns a per-item key function into an index-based key lookup over the held evidence list.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence

class ItemKeyLookupAlt(
    private val key: (PendingEvidence) -> Any,
    private val items: List<PendingEvidence>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
