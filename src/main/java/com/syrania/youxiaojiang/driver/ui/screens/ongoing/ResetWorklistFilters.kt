/*
 * A click handler that writes fixed values into two shared worklist states. Calling it repeatedly
 * leaves the same result, and it launches no coroutine.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.runtime.MutableState

/** 恢复到完整 worklist：筛选设为 ALL，并清空搜索词。 */
internal class ResetWorklistFilters(
    private val worklistFilterState: MutableState<TaskWorklistFilter>,
    private val worklistQueryState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        worklistFilterState.value = TaskWorklistFilter.ALL
        worklistQueryState.value = ""
    }
}
