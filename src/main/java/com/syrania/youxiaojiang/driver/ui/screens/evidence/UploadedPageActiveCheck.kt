/*
 * Callback that reads evidencePageActive on every call, so it returns the current value rather
 * than the value at construction.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.runtime.MutableState

// 返回凭证页面当前是否仍处于活动状态。
internal class UploadedPageActiveCheck(
    private val evidencePageActive: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = evidencePageActive.value
}
