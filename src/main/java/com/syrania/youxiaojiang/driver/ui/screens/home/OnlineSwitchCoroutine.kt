/*
 * Runs as the coroutine body for a switch that already knows its target value. False asks the
 * server to go offline. True first fetches a precise location and sends it with the online
 * request. The shared online state changes only when the server call succeeds, so after a failure
 * or a missing location the switch keeps its old value.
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

// 按开关的新值上线或下线。
class OnlineSwitchCoroutine(
    private val newVal: Boolean,
    private val ctx: Context,
    private val onlineState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!newVal) {
            // Only a successful call sets the state to false. A failed call leaves it and says so.
            runCatching { NetworkModule.driverP1Api.goOffline() }.onSuccess {
                onlineState.value = false
                Toast.makeText(ctx, "已下线", Toast.LENGTH_SHORT).show()
            }.onFailure {
                Toast.makeText(ctx, "下线失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // 上线：先拿精确定位
        val loc = DriverLocation.currentPreciseLocation(ctx)
        // A null location ends the attempt before any network call, so the state stays false.
        if (loc == null) {
            Toast.makeText(ctx, "请先开启精确定位权限再上线（派单需要你的真实位置）", Toast.LENGTH_LONG).show()
            return
        }
        runCatching {
            // The sample carries latitude, longitude, accuracy, the fix time and whether
            // LocationCompat flags the fix as mock.
            NetworkModule.driverP1Api.goOnline(DriverLocationPayload.online(DriverLocationSample(loc.latitude, loc.longitude, loc.accuracy, loc.time, LocationCompat.isMock(loc)), 10))
        }.onSuccess {
            onlineState.value = true
            Toast.makeText(ctx, "已上线，可查看附近订单", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(ctx, it.onlineFailureToast(), Toast.LENGTH_SHORT).show()
        }
    }
}
