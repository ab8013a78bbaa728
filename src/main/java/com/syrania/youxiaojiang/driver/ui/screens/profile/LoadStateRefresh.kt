/*
 * Acts as a no-argument function that copies the machine's current state into the observed Compose
 * load state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState

/**
 * 加载状态刷新闭包。
 */
class LoadStateRefresh(
    private val machine: DriverMessageLoadStateMachine,
    private val loadState: MutableState<DriverMessageLoadState>
) : () -> Unit {
    override fun invoke() {
        loadState.value = machine.state
    }
}
