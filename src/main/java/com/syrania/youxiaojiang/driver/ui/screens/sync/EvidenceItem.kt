/*
 * Draws one evidence row by index, reading the item from the held list and rendering it as an
 * EvidenceRow with failed set to false.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence

// Renderer for indexed evidence list items.
class EvidenceItem(
    private val items: List<PendingEvidence>,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val evidence = items[index]
        EvidenceRow(item = evidence, failed = false, nav = nav)
    }
}
