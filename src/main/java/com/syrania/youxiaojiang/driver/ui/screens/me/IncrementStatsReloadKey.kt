/*
 * Requests a stats reload by incrementing a shared state counter by one on each click.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import androidx.compose.runtime.MutableIntState

internal class IncrementStatsReloadKey(private val statsReloadKey: MutableIntState) : () -> Unit {
    override fun invoke() {
        statsReloadKey.intValue++
    }
}
