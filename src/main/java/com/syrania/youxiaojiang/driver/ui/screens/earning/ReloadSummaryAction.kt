package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.runtime.MutableIntState

class ReloadSummaryAction(
    private val summaryReloadKey: MutableIntState
) : Function0<Unit> {

    /**
     * At Int.MAX_VALUE the bump wraps to Int.MIN_VALUE, which still differs.
     */
    override fun invoke() {
        // Bumping the key makes the summary load again.
        summaryReloadKey.intValue = summaryReloadKey.intValue + 1
    }
}
