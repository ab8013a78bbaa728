/*
 * Turns the location reporting service on or off from a no-argument callback, keeping the shared
 * Boolean state as the record of whether it runs.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.service.LocationService

// 切换定位上报服务的启停。
class LocationToggleAction(
    private val ctx: Context,
    private val row: RowScope,
    private val locOnState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!locOnState.value) {
            runCatching { LocationService.start(ctx) }
                .onSuccess { locOnState.value = true; Toast.makeText(ctx, "已开始定位上报", Toast.LENGTH_SHORT).show() }
                .onFailure { Toast.makeText(ctx, "启动失败: ${it.message}", Toast.LENGTH_SHORT).show() }
        } else {
            // Stop is not wrapped in runCatching. If it throws, the state stays true and no toast
            // appears.
            LocationService.stop(ctx)
            locOnState.value = false
            Toast.makeText(ctx, "已停止定位上报", Toast.LENGTH_SHORT).show()
        }
    }
}
