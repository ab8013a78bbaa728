/*
 * A callable that raises reloadKey by one on each invocation.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState

private class ReloadAction(
    private val reloadKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        reloadKey.value = reloadKey.value + 1
    }
}
