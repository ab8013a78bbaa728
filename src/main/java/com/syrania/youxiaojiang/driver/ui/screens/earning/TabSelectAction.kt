/*
 * Sets a shared tab index holder to a fixed index when invoked, so an instance can serve as a
 * click callback.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.runtime.MutableState

internal class TabSelectAction(
    private val index: Int,
    private val tabIdx: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        setTabIndex(tabIdx, index)
    }
}

internal fun setTabIndex(tabIdx: MutableState<Int>, index: Int) {
    tabIdx.value = index
}
