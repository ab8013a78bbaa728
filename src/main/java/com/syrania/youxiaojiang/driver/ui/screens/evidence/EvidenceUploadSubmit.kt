/*
 * Submits a driver's evidence action (location fix, photo time, upload receipt, remark and COD
 * details) through the offline queue's validated wrapper. On success it clears the stored request
 * id, discards failed queued entries for the task, deletes the picked temp file and leaves the
 * screen. On any other failure it asks the server for the task status and treats a matching status
 * as success. If the status doesn't match, it shows a toast and keeps the request id so a retry
 * reuses it. Queue-state errors pass through both inner handlers to the outer catch.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.OnlineActionRequestIdStore
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.offline.toOfflineSyncErrorMessage
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.CancellationException

internal suspend fun evidenceUploadSubmit(
    requestId: String,
    ctx: Context,
    evidenceSession: DriverAccountSession,
    taskId: Long,
    type: String,
    session: Long,
    action: String,
    nav: NavController,
    evidencePageActive: MutableState<Boolean>,
    lat: MutableDoubleState,
    lng: MutableDoubleState,
    accuracy: MutableFloatState,
    locationCapturedAt: MutableLongState,
    locationIsMock: MutableState<Boolean>,
    photoCapturedAt: MutableLongState,
    uploadedUrl: MutableState<String>,
    uploadedToken: MutableState<String>,
    remark: MutableState<String>,
    codReceivedAmount: BigDecimal?,
    codOfflineReceipt: MutableState<Boolean>,
    codPaymentReference: MutableState<String>,
    submitting: MutableState<Boolean>,
    pickedTempFile: MutableState<File?>,
    uploading: MutableState<Boolean>,
    queueError: MutableState<String?>
) {
    // The outer try only handles OfflineQueueStateException, which the inner handlers rethrow
    // instead of treating as a submit failure.
    try {
        try {
            // The same check runs again after the remote call, so a failure there skips both the
            // send and the success cleanup.
            validateEvidenceState(ctx, evidenceSession, evidencePageActive)
            val fix = DriverLocationSample(
                        lat = lat.doubleValue,
                        lng = lng.doubleValue,
                        accuracyMeters = accuracy.floatValue,
                        capturedAtMillis = locationCapturedAt.longValue,
                        mockLocation = locationIsMock.value
                    )
                    // Starts from the evidenceAction map and overwrites three keys; a remark of
                    // only spaces is sent as null.
                    val p = DriverLocationPayload.evidenceAction(fix, photoCapturedAt.longValue, requestId)
                        .toMutableMap<String, Any?>().also { sanitized ->
                            sanitized["evidenceUrl"] = uploadedUrl.value
                            sanitized["uploadReceiptToken"] = uploadedToken.value
                            sanitized["remark"] = remark.value.ifBlank { null }
                        }
                    // EvidenceRemoteCall is built with all form state and invoked inside the
                    // wrapper, which receives the session and a provider over the page-active
                    // flag.
                    PendingEvidenceQueue.withValidatedQueues(
                        ctx = ctx,
                        expectedSession = evidenceSession,
                        isCurrent = EvidencePageActiveProvider(evidencePageActive),
                        action = {
                            EvidenceRemoteCall(
                                fix, type, taskId, requestId, p, codReceivedAmount, uploadedUrl, uploadedToken,
                                lat, lng, accuracy, locationCapturedAt, locationIsMock, photoCapturedAt, remark,
                                codOfflineReceipt, codPaymentReference
                            )()
                        }
                    )
                    // Reset before the post-call check; if that check throws, the catch below
                    // resets it again.
                    submitting.value = false
                    validateEvidenceState(ctx, evidenceSession, evidencePageActive)
                    // Cleanup only runs after the send succeeded, so a later attempt starts
                    // without the old request id or failed entries for this task and type.
                    PendingEvidenceQueue.discardFailedForTask(ctx, taskId, type)
                    OnlineActionRequestIdStore.clear(ctx, session, taskId, action, requestId)
                    // The file is deleted before the reference is dropped, so the handle is not
                    // lost first.
                    pickedTempFile.value?.delete()
                    pickedTempFile.value = null
                    Toast.makeText(ctx, "提交成功", Toast.LENGTH_SHORT).show(); nav.popBackStack()
        } catch (e: CancellationException) {
            // Cancellation still clears the busy flag, then propagates unchanged so the coroutine
            // stops.
            submitting.value = false
            throw e
        } catch (e: Throwable) {
            // Queue-state errors skip the server check and reach the outer handler.
            if (e is OfflineQueueStateException) throw e
            submitting.value = false
            // Ask the server whether the task already reached the expected status despite the error
            val confirmed = try {
                // Server status is lowercased before comparing. For delivery only "delivered"
                // counts. Any other type accepts picked, arrived or delivered, so a status of
                // "ARRIVED" becomes "arrived" and confirms.
                PendingEvidenceQueue.withValidatedQueues(
                    ctx = ctx,
                    expectedSession = evidenceSession,
                    isCurrent = EvidencePageActiveProvider(evidencePageActive),
                    action = {
                        NetworkModule.driverP1Api
                            .taskDetail(taskId)
                            .task
                            .status
                            .lowercase()
                    }
                ).let { serverStatus ->
                    if (type == "delivery") serverStatus == "delivered"
                    else serverStatus in setOf("picked", "arrived", "delivered")
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (queueError: OfflineQueueStateException) {
                throw queueError
            } catch (_: Throwable) {
                // Any other lookup error counts as unconfirmed, which leads to the failure toast.
                false
            }
            // A confirmed status repeats the success cleanup with a different message, then
            // returns before the failure toast.
            if (confirmed) {
                validateEvidenceState(ctx, evidenceSession, evidencePageActive)
                PendingEvidenceQueue.discardFailedForTask(ctx, taskId, type)
                OnlineActionRequestIdStore.clear(ctx, session, taskId, action, requestId)
                pickedTempFile.value?.delete()
                pickedTempFile.value = null
                Toast.makeText(ctx, "服务端已确认本次履约", Toast.LENGTH_SHORT).show()
                nav.popBackStack()
                return
            }
            // The request id is not cleared on this path, which is what lets the toast promise
            // that a retry reuses it.
            val failureMessage = if (type == "delivery") codDeliveryFailureMessage(e) else "提交失败: ${e.toOfflineSyncErrorMessage()}"
            Toast.makeText(
                ctx,
                "$failureMessage。结果待核对，请保持在现场；重试会沿用同一请求标识",
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: OfflineQueueStateException) {
        // Both busy flags are reset, since the queue error can arise while uploading as well as
        // while submitting.
        submitting.value = false
        uploading.value = false
        showEvidenceError(ctx, queueError, e)
    }
}
