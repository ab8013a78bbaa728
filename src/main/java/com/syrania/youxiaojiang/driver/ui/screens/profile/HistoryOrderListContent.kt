/*
 * Builds the lazy-list rows for the order history screen: a loading spinner or an initial-load
 * error at the top, one card per order, then an append-progress line, an append-error retry link
 * or a load-more button, and finally a bottom spacer. The class is itself a function of
 * LazyListScope, so each call reads the current snapshot states and emits items to match. It owns
 * none of the state: it receives the caller's holders and hands the same page counter, request
 * epoch, month cache and list holders on to the retry items.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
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
 * It takes state holders rather than plain values, so each invoke sees current values and the
 * retry items get the very same mutable holders.
 */
internal class HistoryOrderListContent(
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
		// Loading wins: the initial-load error row shows only when loading is false and loadError
		// is non-null.
		if (loading.value) lazyListScope.item { HistoryLoadingContent() }
		else {
			val error = loadError.value
			if (error != null) lazyListScope.item { LoadErrorItem(loadError, reloadKey) }
		}
		val rows = items.value
		// One row per order; keys come from the order data
		lazyListScope.items(rows, key = { order -> HistoryTaskIdMapper(order) }) { order ->
			HistoryOrderItemCard(order, nav)
		}
		// The tail follows the same order. While appending, neither retry item shows, and an
		// append error hides the load-more button even when hasMore is true.
		if (appending.value) lazyListScope.item { HistoryAppendingContent() }
		else {
			val error = appendError.value
			// Each helper is built with the shared state and then invoked at once with the item
			// scope as its receiver.
			if (error != null) lazyListScope.item { RetryLinkItem(appendError, successfulByMonth, scope, appending, ym, requestEpoch, items, nextPage, hasMore)(this) }
			else if (hasMore.value) lazyListScope.item { RetryButtonItem(successfulByMonth, scope, appending, ym, appendError, requestEpoch, items, nextPage, hasMore)(this) }
		}
		// The footer item is emitted in every state, always last.
		lazyListScope.item { HistoryListFooter() }
	}
}

@Composable
internal fun HistoryLoadingContent() {
	Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
		CircularProgressIndicator(color = YxjColor.primary, strokeWidth = 2.dp)
	}
}

// Rows with no order route get a null click handler, as in ItemContent.
@Composable
internal fun HistoryOrderItemCard(order: Map<String, Any?>, nav: NavController) {
	// The route is worked out per order, and a non-null route becomes a NavigateToRoute action
	// bound to nav.
	HistoryRow(order, historyOrderRoute(order)?.let { r -> NavigateToRoute(nav, r) })
}

@Composable
internal fun HistoryAppendingContent() {
	Text("正在加载更多…", color = YxjColor.textHint, fontSize = 12.sp,
		modifier = Modifier.fillMaxWidth().padding(14.dp), textAlign = TextAlign.Center)
}

@Composable
internal fun HistoryListFooter() {
	Spacer(Modifier.height(80.dp))
}
