package com.syrania.youxiaojiang.driver.ui.screens.plaza

import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.service.DriverLocation
import com.syrania.youxiaojiang.driver.service.LocationService
import com.syrania.youxiaojiang.driver.util.PushManager

private fun isOnline(state: MutableState<Boolean>) = state.value
internal fun setOnline(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun getCount(state: MutableIntState) = state.intValue
private fun getTasks(state: MutableState<List<DeliveryTask>>) = state.value
private fun isRefreshing(state: MutableState<Boolean>) = state.value
internal fun setRefreshing(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isAlertEnabled(state: MutableState<Boolean>) = state.value
private fun setAlertEnabled(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getErrorText(state: MutableState<String?>) = state.value
private fun getSelectedTask(state: MutableState<DeliveryTask?>) = state.value
internal fun isDispatchEligible(state: MutableState<Boolean?>) = state.value
private fun getDispatchStatus(state: MutableState<String>) = state.value
private fun getDispatchStatusText(state: MutableState<String?>) = state.value
internal fun getServicePhone(state: MutableState<String>) = state.value
private fun getPlazaIds(state: MutableState<Set<Long>?>) = state.value

/** 新广场单出现:响提示音 + 震动 + 文字播报。
 *  播报文字按接单资格区分:资格明确为 false 时只提示查看订单。
 *  各种系统调用都 swallow Throwable,保证不阻断列表刷新。 */
private fun alertNewTask(context: Context, dispatchEligibleState: MutableState<Boolean?>, n: Int) {
    runCatching {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        RingtoneManager.getRingtone(context.applicationContext, uri)?.play()
    }
    runCatching {
        val v = context.getSystemService(Vibrator::class.java)
        if (v != null && v.hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The pattern is 0 ms delay, 300 ms on, 100 ms off, 300 ms on; -1 plays it once. Below
            // API 26 there is no vibration.
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 300, 100, 300), -1))
        }
    }
    // Only an explicit false selects the view-orders text; null and true both use the grab-order
    // text.
    val text = if (isDispatchEligible(dispatchEligibleState) == false) "广场新增 $n 单, 可先查看订单"
               else "广场新增 $n 单, 快去抢单"
    PushManager.speak(context, text)
}

/** 拉一次接单广场并刷新列表。
 *  detectNew 时对比上次的单号集合,有新增就提示;上次集合为 null 时只刷新不提示。 */
internal suspend fun fetchPlaza(
    countState: MutableIntState,
    plazaIdsState: MutableState<Set<Long>?>,
    context: Context,
    dispatchEligibleState: MutableState<Boolean?>,
    tasksState: MutableState<List<DeliveryTask>>,
    errorTextState: MutableState<String?>,
    servicePhoneState: MutableState<String>,
    detectNew: Boolean = false,
) {
    // Any failure, including a thrown exception, goes to onFailure, which keeps the previous tasks
    // and IDs.
    runCatching { NetworkModule.driverP1Api.plaza(getCount(countState)) }
        .onSuccess { list ->
            val ids = list.map { it.id }.toSet()
            // A null set means no earlier successful fetch, so that first fetch only fills the
            // list and never alerts.
            val oldIds = getPlazaIds(plazaIdsState)  // null = 还没有上次的单号集合
            if (detectNew && oldIds != null) {
                // Only IDs absent from the previous set count; tasks that disappeared are ignored.
                // Example: old {1,2,3}, new {2,3,4,5} gives 2.
                val newCount = (ids - oldIds).size
                if (newCount > 0) alertNewTask(context, dispatchEligibleState, newCount)
            }
            setTasks(tasksState, list)
            // The new ID set is stored after the comparison, so the next fetch compares against
            // this list.
            setPlazaIds(plazaIdsState, ids)
            setFetchError(errorTextState, null)
        }
        .onFailure { e ->
            // 保留旧 tasks 继续兜底展示
            setFetchError(errorTextState, resolveDispatchFailureText(e.message, getServicePhone(servicePhoneState)))
        }
}

/** 拉一次后端状态(在线态 + 接单资格)。
 *  在线且有精确定位权限时启动 LocationService 持续上报定位;
 *  在线但没有精确定位权限时改为离线、通知服务端下线并停掉 Service。 */
internal suspend fun fetchStatus(
    context: Context,
    isOnlineState: MutableState<Boolean>,
    dispatchEligibleState: MutableState<Boolean?>,
    dispatchStatusState: MutableState<String>,
    dispatchStatusTextState: MutableState<String?>,
) {
    runCatching { NetworkModule.driverP1Api.status() }
        .onSuccess { st ->
            setOnline(isOnlineState, st["isOnline"] as? Boolean ?: false)
            // Kept nullable so a missing field can be told apart from an explicit false, even
            // though the stored state falls back to false.
            val eligible = st["dispatchEligible"] as? Boolean
            setDispatchEligible(dispatchEligibleState, eligible ?: false)
            setDispatchStatus(dispatchStatusState, st["dispatchStatus"] as? String ?: "unverified")
            setDispatchStatusText(
                dispatchStatusTextState,
                if (eligible == null) {
                    "接单资格暂无法核验，请刷新后重试"
                } else {
                    // With an explicit eligibility flag, the text can still be null when the
                    // backend omits it.
                    st["dispatchStatusText"] as? String
                },
            )
            // 后端在线=true 且有精确定位权限 → 启动持续上报。
            if (isOnline(isOnlineState) && DriverLocation.hasPrecisePermission(context)) {
                runCatching { LocationService.start(context.applicationContext) }
            } else if (isOnline(isOnlineState)) {
                // The local state turns offline first; the goOffline and service-stop failures are
                // ignored, so the state stays offline either way.
                setOnline(isOnlineState, false)
                runCatching { NetworkModule.driverP1Api.goOffline() }
                runCatching { LocationService.stop(context.applicationContext) }
            }
        }
        .onFailure {
            // 状态拉失败 → 按离线、接单资格未核验处理
            setOnline(isOnlineState, false)
            setDispatchEligible(dispatchEligibleState, false)
            setDispatchStatus(dispatchStatusState, "unverified")
            setDispatchStatusText(dispatchStatusTextState, "接单资格暂无法核验，请刷新后重试")
        }
}
