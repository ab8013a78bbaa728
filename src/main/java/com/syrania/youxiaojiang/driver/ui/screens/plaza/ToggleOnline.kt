/*
 * Switches the driver on or off duty from the plaza screen, writing results into the passed
 * Compose states and reporting each outcome with a Toast. Going offline needs only goOffline to
 * succeed. Going online needs a precise location fix first, then goOnline, a status refresh, a
 * location service start and a plaza fetch, in that order.
 */
package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.location.LocationCompat
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample
import com.syrania.youxiaojiang.driver.service.DriverLocation
import com.syrania.youxiaojiang.driver.service.LocationService
import com.syrania.youxiaojiang.driver.ui.onlineFailureToast

/**
 * 上下线切换。上线：先拿精确定位 → 调 goOnline（带当前距离）→ 刷状态 → 启常驻位置服务 → 拉一次广场。
 * 下线：调 goOffline，成功后停常驻位置服务。
 *    失败以 Toast 提示。
 */
internal suspend fun toggleOnline(
    newVal: Boolean,
    ctx: Context,
    onlineState: MutableState<Boolean>,
    dispatchEligibleState: MutableState<Boolean?>,
    dispatchStatusState: MutableState<String?>,
    dispatchStatusTextState: MutableState<String?>,
    distanceKmState: MutableIntState,
    prevTaskIdsState: MutableState<Set<Long>?>,
    tasksState: MutableState<List<DeliveryTask>>,
    loadErrorState: MutableState<String?>,
    servicePhoneState: MutableState<String>,
) {
    // When newVal is false, the offline branch runs and returns; everything below it is the online
    // path.
    if (!newVal) {
        // A failed goOffline keeps the driver online and the location service running, and says so.
        val ok = runCatching { NetworkModule.driverP1Api.goOffline() }.isSuccess
        if (ok) {
            onlineState.value = false
            // 下线停常驻位置服务
            runCatching { LocationService.stop(ctx.applicationContext) }
            Toast.makeText(ctx, "已下线", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, "下线失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
        return
    }
    // 1) 精确定位
    val loc = DriverLocation.currentPreciseLocation(ctx)
    // Without a fix, nothing is sent to the server and the online state is left unchanged.
    if (loc == null) {
        Toast.makeText(
            ctx,
            "未获取到精确定位，请开启精确定位权限后重试",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // 2) 上线，带当前距离
    val r = runCatching {
        // The sample carries the fix's coordinates, accuracy, timestamp and LocationCompat.isMock
        // flag. The driver's chosen radius is sent as-is, so an intValue of 5 goes out as
        // preferredDistanceKm = 5.
        NetworkModule.driverP1Api.goOnline(
            DriverLocationPayload.online(
                DriverLocationSample(
                    lat = loc.latitude,
                    lng = loc.longitude,
                    accuracyMeters = loc.accuracy,
                    capturedAtMillis = loc.time,
                    mockLocation = LocationCompat.isMock(loc),
                ),
                preferredDistanceKm = distanceKmState.intValue,
            )
        )
    }
    // An exception from goOnline is captured in r rather than thrown, and only a call that returns
    // normally marks the driver online.
    r.onSuccess {
        onlineState.value = true
        // Status is refreshed here, before the plaza fetch, so dispatch eligibility reflects the
        // new online state when fetchPlaza receives dispatchEligibleState.
        fetchStatus(ctx, onlineState, dispatchEligibleState, dispatchStatusState, dispatchStatusTextState)
        // 3) 启常驻位置服务
        runCatching { LocationService.start(ctx.applicationContext) }
        Toast.makeText(ctx, "已上线，可查看附近订单", Toast.LENGTH_SHORT).show()
        // 4) 上线即拉附近广场
        fetchPlaza(
            distanceKmState,
            prevTaskIdsState,
            ctx,
            dispatchEligibleState,
            tasksState,
            loadErrorState,
            servicePhoneState,
        )
    }.onFailure { e ->
        runCatching { LocationService.stop(ctx.applicationContext) }
        // On failure, the location service is also stopped in case it was running. The toast text
        // is derived from the exception by onlineFailureToast.
        Toast.makeText(ctx, e.onlineFailureToast(), Toast.LENGTH_SHORT).show()
    }
}
