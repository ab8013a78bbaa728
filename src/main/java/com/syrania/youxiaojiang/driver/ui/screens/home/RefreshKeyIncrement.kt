/*
 * Adds one to the shared integer key on each call, so observers get a new value.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

import androidx.compose.runtime.MutableIntState

class RefreshKeyIncrement(
    private val refreshKeyState: MutableIntState,
) : () -> Unit {
    override fun invoke() { refreshKeyState.intValue = refreshKeyState.intValue + 1 }
}
