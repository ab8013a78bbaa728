/*
 * Implements the user actions and list loads of the service task screens. Order fields come as
 * untyped maps and are read through ResponseValueContract, and errText turns any failure into a
 * short message, preferring the server's `error` field. runAction, submitArrival and
 * captureEvidence share actionBusy, so only one action runs at a time, and a bump of reloadKey is
 * how a finished action asks for both lists to reload. List loads go through LatestRequestGate so
 * a slow, superseded request never overwrites newer results.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.ResponseValueContract
import com.syrania.youxiaojiang.driver.data.model.ServiceLocationRequest
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.service.DriverLocation
import com.syrania.youxiaojiang.driver.ui.screens.evidence.shootWithFile
import com.syrania.youxiaojiang.driver.ui.screens.evidence.showEvidenceError
import com.syrania.youxiaojiang.driver.ui.screens.evidence.validateEvidenceState
import com.syrania.youxiaojiang.driver.ui.state.LatestRequestGate
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/** Order fields arrive as untyped JSON values; ids and amounts go through the shared contract. */
internal fun mLong(o: Map<String, Any?>, key: String): Long? = ResponseValueContract.exactPositiveId(o[key])

/**
 * Returns null whenever the contract rejects the value, such as a missing or negative amount.
 */
internal fun mMoney(o: Map<String, Any?>, key: String): BigDecimal? = ResponseValueContract.nonNegativeMoney(o[key])

/** The server's `error` text when the body carries one, else the exception message. */
internal fun Throwable.errText(): String {
    // Only HttpException bodies are read, inside runCatching; reading errorBody consumes it, so it
    // can be read only once.
    val body = (this as? HttpException)?.let { runCatching { it.response()?.errorBody()?.string() }.getOrNull() }
    // A body like {"error":"订单已取消"} yields that text; a body that is not JSON or has a blank or
    // missing field falls back to the exception message.
    val serverText = body?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }?.takeIf { it.isNotBlank() }
    // The text is cut to 80 characters, and a null or blank result becomes the generic retry
    // message.
    return (serverText ?: message)?.take(80)?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
}

/**
 * Runs one server action while actionBusy locks every card; success shows successText and reloads
 * both lists, a failure shows the server's reason.
 */
internal fun runAction(
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    context: Context,
    reloadKey: MutableIntState,
    successText: String,
    block: suspend () -> Any?
) {
    // Check and set happen before launch, so a second call made before the block ends returns at
    // once.
    if (actionBusy.value) return
    actionBusy.value = true
    scope.launch {
        try {
            block()
            Toast.makeText(context, successText, Toast.LENGTH_SHORT).show()
            // Incremented only after block succeeds; a failure shows the error and reloads
            // nothing.
            reloadKey.intValue = reloadKey.intValue + 1
        } catch (e: CancellationException) {
            // Cancellation is rethrown, but the finally block still releases actionBusy.
            throw e
        } catch (e: Throwable) {
            Toast.makeText(context, e.errText(), Toast.LENGTH_LONG).show()
        } finally {
            actionBusy.value = false
        }
    }
}

internal suspend fun loadHallTasks(
    gate: LatestRequestGate,
    loading: MutableState<Boolean>,
    list: MutableState<List<Map<String, Any?>>>,
    error: MutableState<String?>
) = loadServiceList(gate, loading, list, error) { NetworkModule.driverServiceApi.plaza() }

internal suspend fun loadMineTasks(
    gate: LatestRequestGate,
    loading: MutableState<Boolean>,
    list: MutableState<List<Map<String, Any?>>>,
    error: MutableState<String?>
) = loadServiceList(gate, loading, list, error) { NetworkModule.driverServiceApi.ongoing() }

// Only the latest request writes; a failure keeps the last successful rows on screen.
private suspend fun loadServiceList(
    gate: LatestRequestGate,
    loading: MutableState<Boolean>,
    list: MutableState<List<Map<String, Any?>>>,
    error: MutableState<String?>,
    fetch: suspend () -> List<Map<String, Any?>>
) {
    // Each begin makes every earlier token non-current, so only the latest request may write list,
    // error or loading.
    val token = gate.begin()
    loading.value = true
    // The old error is cleared at the start while the old rows stay, so a failed reload leaves the
    // last good rows on screen.
    error.value = null
    try {
        val rows = fetch()
        if (gate.isCurrent(token)) list.value = rows
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (gate.isCurrent(token)) error.value = e.errText()
    } finally {
        // A superseded request leaves loading alone, so the indicator stays up until the newest
        // request finishes.
        if (gate.isCurrent(token)) loading.value = false
    }
}

/** Arrival is clocked with a fresh precise fix; afterwards only my list is reloaded. */
internal fun submitArrival(
    ctx: Context,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    reloadKey: MutableIntState,
    mineRequestGate: LatestRequestGate,
    mineLoading: MutableState<Boolean>,
    mine: MutableState<List<Map<String, Any?>>>,
    mineError: MutableState<String?>,
    id: Long
) {
    if (actionBusy.value) return
    actionBusy.value = true
    scope.launch {
        try {
            // Arrival needs a fresh precise fix; without one a toast asks the driver to stay on
            // site, and finally still releases actionBusy.
            val location = DriverLocation.currentPreciseLocation(ctx)
            if (location == null) {
                Toast.makeText(ctx, "未获取到精确定位，请留在现场开启定位后重试", Toast.LENGTH_LONG).show()
                return@launch
            }
            NetworkModule.driverServiceApi.arrive(id, ServiceLocationRequest(location.latitude, location.longitude))
            Toast.makeText(ctx, "已到达打卡", Toast.LENGTH_SHORT).show()
            // Only my list is reloaded, directly through its gate; loadServiceList handles its own
            // errors, so a failed reload does not reach the catch below.
            loadMineTasks(mineRequestGate, mineLoading, mine, mineError)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Toast.makeText(ctx, e.errText(), Toast.LENGTH_LONG).show()
            // The order may have moved on the server; both lists are read again.
            reloadKey.intValue = reloadKey.intValue + 1
        } finally {
            actionBusy.value = false
        }
    }
}

/**
 * Takes a precise fix first, then opens the camera (or asks for it). The fix and the order are
 * remembered for the photo result; actionBusy stays set until that result is handled.
 */
internal fun captureEvidence(
    ctx: Context,
    locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    evidenceSession: DriverAccountSession,
    evidencePageActive: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    servicePendingEvidence: MutableState<List<PendingEvidence>>,
    serviceFailedEvidence: MutableState<List<PendingEvidence>>,
    evidenceQueueError: MutableState<String?>,
    reloadKey: MutableIntState,
    evidenceAction: MutableState<String?>,
    evidenceId: MutableState<Long?>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingEvidenceLocation: MutableState<Location?>,
    takeEvidencePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingEvidenceFile: MutableState<File?>,
    action: String,
    id: Long,
    replaceExisting: Boolean = false
) {
    // actionBusy is not set yet, so the early returns below, including the permission request,
    // leave nothing locked.
    if (actionBusy.value) return
    try {
        // Validation runs before a rephoto discards the failed item for this order and action, and
        // either can stop the capture with a queue error.
        validateEvidenceState(ctx, evidenceSession, evidencePageActive)
        // A rephoto drops the failed capture it replaces before shooting again.
        if (replaceExisting) PendingEvidenceQueue.discardFailedForTask(ctx, id, "service_$action")
    } catch (e: OfflineQueueStateException) {
        showEvidenceError(ctx, evidenceQueueError, e)
        return
    }
    // Refreshed after a possible discard, so the lists no longer show the replaced capture.
    refreshServiceEvidenceQueue(ctx, evidenceSession, evidencePageActive, servicePendingEvidence, serviceFailedEvidence, evidenceQueueError)
    if (!DriverLocation.hasPrecisePermission(ctx)) {
        // Returns right after asking for fine location, so the capture does not start from this
        // call.
        locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        return
    }
    actionBusy.value = true
    scope.launch {
        // runCatching turns any exception while locating into null, which is handled like a
        // missing fix.
        val location = runCatching { DriverLocation.currentPreciseLocation(ctx) }.getOrNull()
        // The fix must also pass isFulfillmentLocation; otherwise the busy flag is released and
        // the driver is told to retry on site.
        if (location == null || !DriverLocation.isFulfillmentLocation(location)) {
            actionBusy.value = false
            Toast.makeText(ctx, "未获取到精确定位，请留在现场开启定位后重试", Toast.LENGTH_LONG).show()
            return@launch
        }
        // Fix, action and order id are stored before the camera opens so the photo result can be
        // tied to them.
        pendingEvidenceLocation.value = location
        evidenceAction.value = action
        evidenceId.value = id
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            shootWithFile(ctx, "service_$action", CaptureEvidenceCallback(takeEvidencePhoto, pendingEvidenceFile))
        } else {
            // Without camera permission only the request is launched; actionBusy stays set, as the
            // photo result has not been handled.
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
}
