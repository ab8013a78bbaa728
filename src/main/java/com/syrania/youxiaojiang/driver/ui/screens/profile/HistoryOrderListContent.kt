package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavController
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the list body each time it is invoked, reading state values then, so changes to them show
 * up on the next invocation.
 */
private class HistoryOrderListContent(
	private val loading: MutableState<Boolean>,
	private val loadError: MutableState<String?>,
	private val reloadKey: MutableState<Int>,
	private val items: MutableState<List<Map<String, Any?>>>,
	private val nav: NavController,
	private val appending: MutableState<Boolean>,
	private val appendError: MutableState<String?>,
	private val successfulByMonth: SnapshotStateMap<YearMonth, HistoryMonthCache>,
	private val scope: CoroutineScope,
	private val ym: MutableState<YearMonth>,
	private val requestEpoch: MutableLongState,
	private val nextPage: MutableIntState,
	private val hasMore: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
	override fun invoke(lazyListScope: LazyListScope) {
		// A load error item appears only while not loading; the two never show together.
		if (loading.value) lazyListScope.item { HistoryLoadingContent() }
		else {
			val error = loadError.value
			if (error != null) lazyListScope.item { HistoryLoadErrorContent(loadError, reloadKey) }
		}
		// Rows are emitted whatever the load state, so earlier items stay under the loading or
		// error item.
		val rows = items.value
		// One row per order; keys come from the order data
		lazyListScope.items(rows, key = { order -> historyOrderKey(order) }) { order ->
			HistoryOrderItemCard(order, nav)
		}
		// Appending wins over an append error, and an error hides load-more.
		if (appending.value) lazyListScope.item { HistoryAppendingContent() }
		else {
			val error = appendError.value
			if (error != null) lazyListScope.item { HistoryAppendErrorContent(appendError, successfulByMonth, scope, appending, ym, requestEpoch, items, nextPage, hasMore) }
			else if (hasMore.value) lazyListScope.item { HistoryLoadMoreContent(successfulByMonth, scope, appending, ym, appendError, requestEpoch, items, nextPage, hasMore) }
		}
		// Footer is always last, even with no rows.
		lazyListScope.item { HistoryListFooter() }
	}
}
