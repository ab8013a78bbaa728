/*
 * Renders the history entry at a given list index as a row, with navigation on tap when a route
 * exists for that entry.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class ItemContent(
    private val items: List<Map<String, Any?>>,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // A null route from historyOrderRoute leaves the row without a click handler.
        HistoryRow(it, historyOrderRoute(it)?.let { r -> NavigateToRoute(nav, r) })
    }
}
