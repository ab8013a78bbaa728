/*
 * Shows the current append error as a tappable warning line in a lazy list. A tap retries loading
 * the next page through requestNextPage, with the same shared state that the button variant uses.
 * Every field is a reference to the caller's state or scope, so the item keeps no state of its
 * own.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

import java.time.YearMonth

import kotlinx.coroutines.CoroutineScope

internal class RetryLinkItem(
    private val appendErrorState: MutableState<String?>,
    private val successfulByMonth: SnapshotStateMap<YearMonth, HistoryMonthCache>,
    private val scope: CoroutineScope,
    private val appendingState: MutableState<Boolean>,
    private val ymState: MutableState<YearMonth>,
    private val requestEpochState: MutableLongState,
    private val itemsState: MutableState<List<Map<String, Any?>>>,
    private val nextPageState: MutableIntState,
    private val hasMoreState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading appendErrorState.value during composition subscribes this item to that state, so
        // the text follows changes to the error message.
        Text(
            text = "${appendErrorState.value}，点此重试",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { requestNextPage(successfulByMonth, scope, appendingState, ymState, appendErrorState, requestEpochState, itemsState, nextPageState, hasMoreState) }
                .padding(16.dp),
            color = YxjColor.warning,
            fontSize = 12.sp,
        )
    }
}
