/*
 * Reports that the driver has arrived at a delivery task, as a click handler. It first checks for
 * a logged-in session, that no arrival for this task is already running, and that sync state does
 * not block progress. It then gets a precise location, reuses or creates a stored request id, and
 * sends an online heartbeat before the arrival call. If a call fails, it asks the server whether
 * the arrival was already recorded. The "<taskId>:arrived" key in busyActions marks the action as
 * running until it ends, and reloadKey is bumped so the screen refreshes.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.location.LocationCompat

import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample
import com.syrania.youxiaojiang.driver.data.offline.OnlineActionRequestIdStore
import com.syrania.youxiaojiang.driver.data.offline.TaskActionSyncState
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.service.DriverLocation

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ArrivedAction(
    private val task: DeliveryTask,
    private val syncState: TaskActionSyncState,
    private val scope: CoroutineScope,
    private val busyActions: MutableState<Set<String>>,
    private val context: Context,
    private val reloadKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val session = TokenStore.captureSession()
        if (!session.loggedIn || session.ownerUid <= 0L) {
            return
        }
        val actionKey = "${task.id}:arrived"
        if (actionKey in busyActions.value) {
            return
        }
        if (syncState.blocksProgress) {
            return
        }
        // The key is added before the coroutine starts, so a second tap while the request runs is
        // rejected by the check above.
        busyActions.value = busyActions.value + actionKey
        scope.launch {
            val location = DriverLocation.currentPreciseLocation(context)
            if (location == null) {
                Toast.makeText(context, "未获取到精确定位，请开启精确定位权限后重试", Toast.LENGTH_LONG).show()
                // This early exit comes before the try/finally, so it has to remove the busy key
                // itself.
                busyActions.value = busyActions.value - actionKey
                return@launch
            }
            // getOrCreate returns the same id until it is cleared, so a retry after an unknown
            // outcome sends the same request id again.
            val requestId = OnlineActionRequestIdStore.getOrCreate(
                context,
                session.ownerUid,
                task.id,
                "arrived",
            )
            val sample = DriverLocationSample(
                lat = location.latitude,
                lng = location.longitude,
                accuracyMeters = location.accuracy,
                capturedAtMillis = location.time,
                mockLocation = LocationCompat.isMock(location),
            )
            try {
                try {
                    // The heartbeat goes first; if it fails, the arrival call is skipped and
                    // control goes to the server check below.
                    NetworkModule.driverP1Api.goOnline(DriverLocationPayload.onlineHeartbeat(sample))
                    NetworkModule.driverP1Api.arrived(
                        task.id,
                        requestId,
                        DriverLocationPayload.arrived(sample, requestId),
                    )
                    OnlineActionRequestIdStore.clear(
                        context,
                        session.ownerUid,
                        task.id,
                        "arrived",
                        requestId,
                    )
                    Toast.makeText(context, "已到达，请上传送达凭证", Toast.LENGTH_SHORT).show()
                    reloadKey.intValue += 1
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not treated as a failed request; the
                    // finally block still clears the busy key.
                    throw e
                } catch (requestFailure: Throwable) {
                    // The request outcome is unknown; check whether the server already recorded the arrival.
                    val serverConfirmed = try {
                        // The status is compared in lowercase, so "Arrived" matches too;
                        // "delivered" counts because the task is already past arrival.
                        NetworkModule.driverP1Api.taskDetail(task.id).task
                            .status.lowercase() in setOf("arrived", "delivered")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Throwable) {
                        // If the check fails, the arrival counts as unconfirmed and the request id
                        // stays stored for a retry.
                        false
                    }
                    if (serverConfirmed) {
                        OnlineActionRequestIdStore.clear(
                            context,
                            session.ownerUid,
                            task.id,
                            "arrived",
                            requestId,
                        )
                        Toast.makeText(context, "服务端已确认到达", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(
                            context,
                            "到达结果待核对：${requestFailure.message ?: "需要实时网络"}。请保持在现场，重试会沿用同一请求标识",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    // The reload happens in both branches so the screen shows the server's current
                    // state.
                    reloadKey.intValue += 1
                }
            } finally {
                busyActions.value = busyActions.value - actionKey
            }
        }
    }
}
