/*
 * Returns a new mutable state set to TaskWorklistFilter.ALL on every call, so callers never share
 * one filter state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object WorklistFilterInitializer : () -> MutableState<TaskWorklistFilter> {
    override fun invoke(): MutableState<TaskWorklistFilter> = mutableStateOf(
        TaskWorklistFilter.ALL
    )
}
