package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueAccountChangedException
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.service.DriverLocation
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readState2(state: MutableState<Boolean>): Boolean = state.value

 private fun writeState3(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState5(state: MutableState<String>): String = state.value

/**
 * Throws rather than returning a flag; the page-closed check runs before the queue check.
 */
private fun validateEvidenceState(
    context: Context,
    session: DriverAccountSession?,
    activeState: MutableState<Boolean>
) {
    if (!readState2(activeState)) {
        throw OfflineQueueAccountChangedException("页面已关闭，凭证已保留，请重新进入")
    }
    PendingEvidenceQueue.validate(context, session)
}

private fun showEvidenceError(
    context: Context,
    errorState: MutableState<String>,
    error: OfflineQueueStateException
) {
    // Falls back to a generic message when the exception carries none; the toast shows the text
    // just stored.
    errorState.value = error.message ?: "凭证处理失败，原记录已保留，请重试"
    Toast.makeText(context, readState5(errorState), Toast.LENGTH_LONG).show()
}

private fun readState9(state: MutableState<Bitmap?>): Bitmap? = state.value

 private fun readState12(state: MutableState<File?>): File? = state.value

 private fun readState15(state: MutableState<String?>): String? = state.value

 private fun readState18(state: MutableState<String?>): String? = state.value

private fun readState21(state: MutableState<Boolean>): Boolean = state.value

 private fun writeState22(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState24(state: MutableState<Boolean>): Boolean = state.value

 private fun writeState25(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState27(state: MutableState<String>): String = state.value

private fun readState30(state: MutableState<Boolean>): Boolean = state.value

 private fun writeState31(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState33(state: MutableState<Boolean>): Boolean = state.value

private fun writeState34(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState36(state: MutableDoubleState): Double = state.doubleValue

private fun readState39(state: MutableDoubleState): Double = state.doubleValue

// Leaving is blocked while work is running; a captured but unsaved photo asks for confirmation first.
private fun requestLeave(
    context: Context,
    navController: NavController,
    isSaving: MutableState<Boolean>,
    isSending: MutableState<Boolean>,
    isLocating: MutableState<Boolean>,
    photoCapturedAt: MutableLongState,
    showLeaveConfirm: MutableState<Boolean>
) {
    // While any of these runs, the user stays on the page and sees a toast.
    if (readState24(isSaving) || readState30(isSending) || readState33(isLocating)) {
        Toast.makeText(context, "正在处理凭证，请稍候再返回", Toast.LENGTH_SHORT).show()
        return
    }
    // A positive capture time asks for confirmation; otherwise the screen closes at once.
    if (readState51(photoCapturedAt) > 0) {
        writeState55(showLeaveConfirm, true)
    } else {
        navController.popBackStack()
    }
}

private fun readState42(state: MutableLongState): Long = state.longValue

private fun readState45(state: MutableFloatState): Float = state.floatValue

private fun readState48(state: MutableState<Boolean>): Boolean = state.value

 private fun writeState49(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState51(state: MutableLongState): Long = state.longValue

private fun readState54(state: MutableState<Boolean>): Boolean = state.value

 private fun writeState55(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState58(state: MutableState<Boolean>): Boolean = state.value

 private fun writeState59(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState61(state: MutableState<BigDecimal>): BigDecimal = state.value

private fun readState64(state: MutableState<String>): String = state.value

private fun readState67(state: MutableState<String>): String = state.value

private fun readState70(state: MutableState<String>): String = state.value

private fun readState73(state: MutableState<Boolean>): Boolean = state.value

 private fun writeState74(state: MutableState<Boolean>, value: Boolean) { state.value = value }

 private fun readState76(state: MutableState<Boolean>): Boolean = state.value

 private fun writeState77(state: MutableState<Boolean>, value: Boolean) { state.value = value }

 private fun readState79(state: MutableState<Boolean>): Boolean = state.value

private fun writeState80(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState82(state: MutableIntState): Int = state.intValue

private fun readState88(state: MutableState<List<PendingEvidence>>): List<PendingEvidence> = state.value

/**
 * Checks the page and queue, then gets a precise fix, then opens the camera or asks for camera
 * permission.
 */
private fun shoot(
    scope: CoroutineScope,
    context: Context,
    session: DriverAccountSession?,
    evidenceActive: MutableState<Boolean>,
    errorState: MutableState<String>,
    isLocating: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    isSending: MutableState<Boolean>,
    type: String,
    cameraPerm: ManagedActivityResultLauncher<String, Boolean>,
    lat: MutableDoubleState,
    lng: MutableDoubleState,
    locationCapturedAt: MutableLongState,
    locationAccuracyMeters: MutableFloatState,
    locationIsMock: MutableState<Boolean>,
    photoCapturedAt: MutableLongState,
    takePhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingFileState: MutableState<File?>
) {
    // A failed check shows its message and stops before any location or camera work.
    try {
        validateEvidenceState(context, session, evidenceActive)
    } catch (error: OfflineQueueStateException) {
        showEvidenceError(context, errorState, error)
        return
    }
    // A second tap while a fix, save or send is still running does nothing, so only one location
    // request and camera launch can be in flight.
    if (readState33(isLocating) || readState24(isSaving) || readState30(isSending)) return

    // A precise on-site fix is required before the camera opens.
    scope.launch {
        writeState34(isLocating, true)
        // Any failure while locating becomes null, so an error and a missing fix take the same
        // path below.
        val location = runCatching { DriverLocation.currentPreciseLocation(context) }.getOrNull()
        // Cleared before the checks so the busy guard releases on every outcome, including
        // rejection.
        writeState34(isLocating, false)
        // A fix that fails the fulfillment check is refused like no fix at all; the camera never
        // opens without an accepted fix.
        if (location == null || !DriverLocation.isFulfillmentLocation(location)) {
            Toast.makeText(context, "未获取到精确定位，请留在现场开启定位后重试", Toast.LENGTH_LONG).show()
            return@launch
        }

        // The fix is stored before the camera opens, so the photo taken next is paired with these
        // coordinates, time, accuracy and mock flag.
        writeState37(lat, location.latitude)
        writeState40(lng, location.longitude)
        writeState43(locationCapturedAt, location.time)
        writeState46(locationAccuracyMeters, location.accuracy)
        writeState49(locationIsMock, LocationCompat.isMock(location))
        // Zero means no photo yet; requestLeave then leaves without asking, until a capture sets a
        // positive time.
        writeState52(photoCapturedAt, 0L)

        val hasCam = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCam) {
            shootWithFile(context, type) { uri, file ->
                pendingFileState.value = file
                takePhotoLauncher.launch(uri)
            }
        } else {
            // Without camera permission only the permission request is made here; the stored fix
            // is kept.
            cameraPerm.launch(Manifest.permission.CAMERA)
        }
    }
}
