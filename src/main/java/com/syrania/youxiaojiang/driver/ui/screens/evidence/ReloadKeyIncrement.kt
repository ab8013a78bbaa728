/*
 * Callback that raises codReloadKey by one on each call; for example, 3 becomes 4.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.runtime.MutableIntState

// 递增 codReloadKey，触发 COD 信息重新加载。
internal class ReloadKeyIncrement(
    private val codReloadKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        codReloadKey.value = codReloadKey.value + 1
    }
}
