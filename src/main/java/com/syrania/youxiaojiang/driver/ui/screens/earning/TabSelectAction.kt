package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.runtime.MutableState

private class TabSelectAction(
    private val index: Int,
    private val tabIdx: MutableState<Int>,
) : () -> Unit {
    /**
     * Selects the tab index that was fixed when this action was built.
     */
    override fun invoke() {
        setTabIndex(tabIdx, index)
    }
}
