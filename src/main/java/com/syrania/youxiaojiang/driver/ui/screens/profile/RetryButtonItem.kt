/*
 * Draws a full-width retry button as a lazy list item, and a tap asks for the next page through
 * requestNextPage. The class only holds references to state owned by its creator, so the month
 * cache, paging counters, loaded items and error message stay shared with the rest of the screen.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.YearMonth

import kotlinx.coroutines.CoroutineScope

/**
 * The parameter order differs from RetryLinkItem, though both pass the same values to
 * requestNextPage in the same order.
 */
internal class RetryButtonItem(
    private val successfulByMonth: SnapshotStateMap<YearMonth, HistoryMonthCache>,
    private val scope: CoroutineScope,
    private val appendingState: MutableState<Boolean>,
    private val ymState: MutableState<YearMonth>,
    private val appendErrorState: MutableState<String?>,
    private val requestEpochState: MutableLongState,
    private val itemsState: MutableState<List<Map<String, Any?>>>,
    private val nextPageState: MutableIntState,
    private val hasMoreState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The padding lies outside the button, so it adds space around it rather than enlarging
        // the tap area.
        Button(
            onClick = { requestNextPage(successfulByMonth, scope, appendingState, ymState, appendErrorState, requestEpochState, itemsState, nextPageState, hasMoreState) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        ) { Text("点击重试加载") }
    }
}
