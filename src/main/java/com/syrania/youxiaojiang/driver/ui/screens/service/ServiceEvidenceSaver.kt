/*
 * Uploads one captured service photo and submits it as the start or finish evidence for a service.
 * It then brings the screen's state and the offline evidence queue into line with the result.
 * save() checks the evidence state, uploads the file inside the validated queues, and posts the
 * returned URL, receipt token, frozen location and capture time. On success it drops failed copies
 * for the task and clears the pending inputs. On failure a recovery policy decides whether the
 * capture is queued for retry or kept as a failed capture. If that local write fails, the file is
 * handed back to the user.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.ServiceFinishRequest
import com.syrania.youxiaojiang.driver.data.model.ServiceStartRequest
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.offline.ServiceEvidenceDisposition
import com.syrania.youxiaojiang.driver.data.offline.ServiceEvidenceRecoveryPolicy
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.ui.screens.evidence.showEvidenceError
import com.syrania.youxiaojiang.driver.ui.screens.evidence.validateEvidenceState
import org.json.JSONArray
import java.io.File

/**
 * The mutable states are shared with the calling screen, and save writes back into actionBusy, the
 * pending inputs, both queue lists, the queue error and reloadKey.
 */
internal class ServiceEvidenceSaver(
    private val ctx: Context,
    private val evidenceSession: DriverAccountSession,
    private val evidencePageActive: MutableState<Boolean>,
    private val action: String,
    private val serviceId: Long,
    private val frozenLocation: Location,
    private val evidenceCapturedAt: Long,
    private val file: File,
    private val actionBusy: MutableState<Boolean>,
    private val pendingEvidenceFile: MutableState<File?>,
    private val pendingEvidenceLocation: MutableState<Location?>,
    private val servicePendingEvidence: MutableState<List<PendingEvidence>>,
    private val serviceFailedEvidence: MutableState<List<PendingEvidence>>,
    private val evidenceQueueError: MutableState<String?>,
    private val reloadKey: MutableIntState
) {
    suspend fun save() {
        try {
            validateEvidenceState(ctx, evidenceSession, evidencePageActive)
            // Set only after the upload returns, so it stays null when the upload itself throws
            // but still holds the upload when the later start or finish call fails.
            var uploaded: UploadedServiceEvidence? = null
            val result = runCatching {
                // 上传凭证，取得地址与回执。
                val evidence = PendingEvidenceQueue.withValidatedQueues(ctx, evidenceSession, EvidencePageActiveProvider(evidencePageActive)) {
                    uploadServiceEvidence(file, action, serviceId, evidenceCapturedAt)
                }
                uploaded = evidence
                // The endpoint takes URLs as a JSON array string, and with a single upload this
                // yields a one-element array.
                val evUrls = JSONArray().put(evidence.url).toString()
                // Any action other than "start" is sent to the finish endpoint.
                if (action == "start") {
                    NetworkModule.driverServiceApi.start(
                        serviceId,
                        ServiceStartRequest(evUrls, evidence.receiptToken, frozenLocation.latitude, frozenLocation.longitude, evidenceCapturedAt)
                    )
                } else {
                    NetworkModule.driverServiceApi.finish(
                        serviceId,
                        ServiceFinishRequest(evUrls, evidence.receiptToken, frozenLocation.latitude, frozenLocation.longitude, evidenceCapturedAt)
                    )
                }
            }
            // Cleared before either branch so the action is released after success and failure
            // alike.
            actionBusy.value = false
            result.fold(
                onSuccess = {
                    validateEvidenceState(ctx, evidenceSession, evidencePageActive)
                    val recoveryDisposition = ServiceEvidenceRecoveryPolicy.afterSubmission(null)
                    // 服务端业务已经成功。
                    validateEvidenceState(ctx, evidenceSession, evidencePageActive)
                    val task = "service_$action"
                    PendingEvidenceQueue.discardFailedForTask(ctx, serviceId, task)
                    if (ServiceEvidenceRecoveryPolicy.mayDeleteLocalPhoto(recoveryDisposition)) {
                        // The photo is removed only when the policy allows it for the disposition
                        // computed with no error.
                        file.delete()
                    }
                    pendingEvidenceFile.value = null; pendingEvidenceLocation.value = null
                    refreshServiceEvidenceQueue(ctx, evidenceSession, evidencePageActive, servicePendingEvidence, serviceFailedEvidence, evidenceQueueError)
                    Toast.makeText(ctx, if (action == "start") "服务前凭证已保存，已开工" else "服务后凭证已保存，待申报收现", Toast.LENGTH_SHORT).show()
                    reloadKey.intValue = reloadKey.intValue + 1 // 触发工单重新加载。
                },
                onFailure = { throwable ->
                    validateEvidenceState(ctx, evidenceSession, evidencePageActive)
                    if (throwable is OfflineQueueStateException) throw throwable
                    val message = throwable.errText()
                    val disposition = ServiceEvidenceRecoveryPolicy.afterSubmission(throwable)
                    val rememberResult = runCatching {
                        // The queue item carries the uploaded evidence when the upload succeeded,
                        // or null when the failure came from the upload itself.
                        val item = serviceEvidenceItem(serviceId, action, file, uploaded, frozenLocation, evidenceCapturedAt)
                        // A PENDING_RETRY disposition goes to the retry queue, while any other
                        // disposition keeps the capture as failed, together with the error
                        // message, for manual handling at the top of the page.
                        if (disposition == ServiceEvidenceDisposition.PENDING_RETRY) PendingEvidenceQueue.enqueue(ctx, item)
                        else PendingEvidenceQueue.preserveFailedCapture(ctx, item, message)
                    }
                    rememberResult.exceptionOrNull()?.takeIf { it is OfflineQueueStateException }?.let {
                        // Only queue state errors from recording the capture are placed in the
                        // error state, and other recording errors surface only through the toast
                        // below.
                        showEvidenceError(ctx, evidenceQueueError, it as OfflineQueueStateException)
                    }
                    refreshServiceEvidenceQueue(ctx, evidenceSession, evidencePageActive, servicePendingEvidence, serviceFailedEvidence, evidenceQueueError)
                    // 凭证队列写入失败时必须把输入交给用户重试。
                    if (rememberResult.isSuccess) {
                        // The capture now lives in the queue, so the screen no longer holds its
                        // file or location.
                        pendingEvidenceFile.value = null
                        pendingEvidenceLocation.value = null
                        Toast.makeText(
                            ctx,
                            if (disposition == ServiceEvidenceDisposition.PENDING_RETRY) "$message；凭证已保存，条件恢复后将自动重试"
                            else "$message；凭证已保留，请在页面顶部重新处理",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // Recording failed, so the file is put back for the user to retry, while
                        // the location state is left as it was.
                        pendingEvidenceFile.value = file
                        Toast.makeText(ctx, "${throwable.errText()}；本机保存失败，请勿退出页面并重新拍摄", Toast.LENGTH_LONG).show()
                    }
                }
            )
        } catch (queueError: OfflineQueueStateException) {
            // Reached when validation or the queue rejects the state, including the rethrow in
            // onFailure, so busy is cleared here as well in case the throw came before the earlier
            // reset.
            actionBusy.value = false
            showEvidenceError(ctx, evidenceQueueError, queueError)
        }
    }
}
