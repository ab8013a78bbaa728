/*
 * Picks the direction from the current online state rather than from a passed value, so one
 * callback goes online when offline and offline when online. Going online needs a precise location
 * first. Both directions change the state only after the server call succeeds, and a toast reports
 * the result.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.core.location.LocationCompat

import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample
import com.syrania.youxiaojiang.driver.service.DriverLocation
import com.syrania.youxiaojiang.driver.ui.onlineFailureToast

import kotlinx.coroutines.CoroutineScope

// 按当前在线状态切换：未在线则取精确定位后上线，已在线则下线。
class OnlineToggleCoroutine(
    private val ctx: Context,
    private val onlineState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The state is read once, when the coroutine starts. Two taps made before a call finishes
        // can both see the same value and send the same request.
        if (!onlineState.value) {
            val loc = DriverLocation.currentPreciseLocation(ctx)
            if (loc == null) {
                Toast.makeText(ctx, "请先开启精确定位权限再上线（派单需要你的真实位置）", Toast.LENGTH_LONG).show(); return
            }
            runCatching {
                NetworkModule.driverP1Api.goOnline(DriverLocationPayload.online(DriverLocationSample(loc.latitude, loc.longitude, loc.accuracy, loc.time, LocationCompat.isMock(loc)), 10))
            }.onSuccess {
                onlineState.value = true
                Toast.makeText(ctx, "已上线，可查看附近订单", Toast.LENGTH_SHORT).show()
            }.onFailure {
                Toast.makeText(ctx, it.onlineFailureToast(), Toast.LENGTH_SHORT).show()
            }
        } else {
            // On failure the state stays true, so the next tap tries going offline again.
            runCatching { NetworkModule.driverP1Api.goOffline() }.onSuccess {
                onlineState.value = false
                Toast.makeText(ctx, "已下线", Toast.LENGTH_SHORT).show()
            }.onFailure {
                Toast.makeText(ctx, "下线失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
