package com.syrania.youxiaojiang.driver.ui.screens.sync

import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence

// Dispatches content type lookup by index for indexed evidence list.
class ItemContentTypeLookup(
    private val contentType: (PendingEvidence) -> Any?,
    private val items: List<PendingEvidence>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
