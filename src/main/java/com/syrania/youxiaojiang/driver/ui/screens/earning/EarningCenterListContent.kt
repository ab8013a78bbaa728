/*
 * Turns the earning center's shared state holders into LazyColumn items, in this order: a summary
 * card, the tabs, an optional summary retry banner, a period summary, a category breakdown, a
 * detail header, the earnings list and a closing tip. The class is a function on LazyListScope, so
 * it can be passed directly as LazyColumn content. Retry actions only increment a reload counter
 * and never fetch data themselves.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.DriverEarning
import com.syrania.youxiaojiang.driver.data.model.EarningSummary

// LazyColumn content of the earning center screen.
internal class EarningCenterListContent(
    private val tabIdx: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val summary: MutableState<EarningSummary?>,
    private val summaryError: MutableState<String?>,
    private val summaryReloadKey: MutableIntState,
    private val nav: NavController,
    private val listLoading: MutableState<Boolean>,
    private val listError: MutableState<String?>,
    private val earnings: MutableState<List<DriverEarning>>,
    private val listReloadKey: MutableIntState,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // These delegated locals hold the current values and shadow the fields, so child items
        // that need the writable holders reach them through this@EarningCenterListContent.
        val tabIdx by tabIdx
        val loading by loading
        val summary by summary
        val summaryError by summaryError
        val listLoading by listLoading
        val listError by listError
        val earnings by earnings
        lazyColumn.item {
            // The summary item gets the state holders rather than their values, and the object it
            // builds is invoked with the item scope.
            EarningCenterSummaryItem(
                tabIdx = this@EarningCenterListContent.tabIdx,
                loading = this@EarningCenterListContent.loading,
                summary = this@EarningCenterListContent.summary,
                summaryError = this@EarningCenterListContent.summaryError,
                summaryReloadKey = summaryReloadKey,
                nav = nav,
            )(this)
        }

        // ── Tabs ──
        lazyColumn.item {
            EarningCenterTabRow(tabIdx = this@EarningCenterListContent.tabIdx)
        }

        // 汇总加载失败提示(已有汇总数据时)
        if (summaryError != null && summary != null) {
            // This banner appears only when an older summary is still on screen; with a null
            // summary it is skipped.
            lazyColumn.item {
                ListRetryItem(onRetry = { summaryReloadKey.intValue += 1 }, error = summaryError)
            }
        }

        // 周期汇总区
        if (tabIdx >= 1) {
            // Tab 0 gets no period summary; tabs 1 and above do.
            lazyColumn.item {
                ListEntrySummaryItem(tab = tabIdx, summary = summary)
            }
        }

        // 收入分类占比
        val breakdown = summary?.breakdown ?: emptyMap()
        // A null summary falls back to an empty map, so the breakdown section is skipped.
        if (breakdown.isNotEmpty()) {
            lazyColumn.item { BreakdownSection(breakdown) }
        }

        // 明细标题
        lazyColumn.item { DetailHeader() }

        // ── 明细列表 ──
        if (listLoading) {
            // Branch order matters: loading wins over errors, an error with no rows replaces the
            // list, and an empty result gets a placeholder.
            lazyColumn.item {
                EarningsPlaceholder(text = "加载中...")
            }
        } else if (listError != null && earnings.isEmpty()) {
            lazyColumn.item {
                ListRetryItem(
                    onRetry = { listReloadKey.intValue += 1 },
                    error = listError,
                )
            }
        } else if (earnings.isEmpty()) {
            lazyColumn.item {
                EarningsPlaceholder(text = "暂无任务收入记录")
            }
        } else {
            // After a failed reload, the old rows stay visible under the retry banner.
            if (listError != null) {
                lazyColumn.item {
                    ListRetryItem(
                        onRetry = { listReloadKey.intValue += 1 },
                        error = listError,
                    )
                }
            }
            // Keying by id keeps each row's identity across reloads; LazyColumn rejects duplicate
            // keys.
            lazyColumn.items(
                earnings,
                key = { it.id },
            ) { earning ->
                EarningRow(earning)
            }
        }

        // ── 提示 ──
        lazyColumn.item {
            // The tip is the last item in every list state.
            EarningsTip()
        }
    }
}
