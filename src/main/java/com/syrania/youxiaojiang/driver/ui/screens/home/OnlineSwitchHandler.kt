/*
 * Adapts a switch's Boolean change callback into a launch in the given scope, so each change
 * starts its own OnlineSwitchCoroutine.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OnlineSwitchHandler(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onlineState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(newVal: Boolean) { scope.launch(block = OnlineSwitchCoroutine(newVal, ctx, onlineState)) }
}
