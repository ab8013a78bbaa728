/*
 * Clears the pending task so the grab confirm dialog closes, writing null through the shared
 * confirmTask state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

/**
 * 关闭抢单确认框（清空待确认的任务）。
 */
internal class ClearConfirmTaskClick(
    private val confirmTask: MutableState<DeliveryTask?>
) : () -> Unit {
    override fun invoke() {
        setConfirmTask(confirmTask, null)
    }
}
