/*
 * Wraps OnlineToggleCoroutine as a plain no-argument click callback that launches it in the given
 * scope, starting a new coroutine on each call.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OnlineToggleLaunch(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onlineState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { scope.launch(block = OnlineToggleCoroutine(ctx, onlineState)) }
}
