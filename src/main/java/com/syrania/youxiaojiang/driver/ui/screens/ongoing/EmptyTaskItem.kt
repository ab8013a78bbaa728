/*
 * Renders the list item shown when filtering leaves no tasks. Its one button builds a fresh
 * ResetWorklistFilters over both the filter and the search-query states and runs it at once,
 * clearing both so the full worklist shows again.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty

/** 筛选后无结果入口：一键回到全部任务 */
@Composable
internal fun LazyItemScope.EmptyTaskItem(
    worklistFilter: MutableState<TaskWorklistFilter>,
    worklistQuery: MutableState<String>
) {
    // 以筛选与搜索状态为 key 记住回调
    val showAll = remember(worklistFilter, worklistQuery) {
        { ResetWorklistFilters(worklistFilter, worklistQuery)() }
    }
    // The remembered lambda is passed as the button action, so it keeps the same identity across
    // recompositions while the same two state holders come in.
    YxjEmpty(
        "没有匹配的任务",
        "可清空搜索或切换分组；上方失败记录仍需处理",
        "查",
        "查看全部任务",
        showAll
    )
}
