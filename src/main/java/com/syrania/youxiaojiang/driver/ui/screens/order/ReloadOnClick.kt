/*
 * Click action bound to a MutableState counter. Each call writes a new value, for example 3
 * becomes 4.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.compose.runtime.MutableState

/** 加载失败横幅的「点此重试」：reloadKey+1。 */
internal class ReloadOnClick(private val reloadKey: MutableState<Int>) : () -> Unit {
    override fun invoke() { reloadKey.value++ }
}
