/*
 * Runs as a WorkManager coroutine job that replays driver evidence captured offline to the
 * backend. doWork captures the token session, then walks the signed-in driver's pending items;
 * each must pass an ownership check and, unless it is service evidence, wait for its task's queued
 * events. syncOne then uploads the image when needed and calls the endpoint for the evidence type.
 * Each outcome goes back into PendingEvidenceQueue as a completion, a receipt reset, a retry
 * record or a failure mark. Queue-touching steps run inside withValidatedQueues with the captured
 * session, and an OfflineQueueStateException ends the job as a failure carrying a message.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.CodReceiptContract
import com.syrania.youxiaojiang.driver.data.model.DeliveryCompletionRequest
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import com.syrania.youxiaojiang.driver.data.model.ServiceFinishRequest
import com.syrania.youxiaojiang.driver.data.model.ServiceStartRequest
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.service.DriverLocation
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

class EvidenceSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * The session is captured once before any queue access, and every later validation checks
     * against that snapshot.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        TokenStore.init(applicationContext)
        val captured = TokenStore.captureSession()
        try {
            PendingEvidenceQueue.validate(applicationContext, captured)
            NetworkModule.init(applicationContext)
            val ownerUid = TokenStore.uid
            // With no signed-in driver there is nothing this run may send, so it reports success
            // rather than scheduling a retry.
            if (!TokenStore.isLoggedIn() || ownerUid <= 0L) return@withContext Result.success()

            // Iterates a snapshot loaded for ownerUid; if the session ends or switches driver
            // between items, the run stops with success so the remaining items are not sent under
            // another login.
            PendingEvidenceQueue.loadForSync(applicationContext, ownerUid).forEach { first ->
                if (!TokenStore.isLoggedIn() || TokenStore.uid != ownerUid) return@withContext Result.success()
                // A null result, either from the ownership check or from a non-retryable error,
                // skips the item; queue-state and cancellation errors propagate, and retryable
                // errors end the whole run with a retry.
                val evidence = try {
                    PendingEvidenceQueue.withValidatedQueues(applicationContext, captured) {
                        ensureOwnedByCurrentDriver(first, ownerUid)
                    }
                } catch (e: OfflineQueueStateException) {
                    throw e
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    if (t.isRetryableOfflineSyncError()) return@withContext Result.retry()
                    null
                } ?: return@forEach
                // runCatching also traps cancellation and queue-state exceptions, which is why
                // onFailure rethrows them before any per-item bookkeeping.
                val syncResult = kotlin.runCatching {
                    PendingEvidenceQueue.withValidatedQueues(applicationContext, captured) {
                        // Non-service evidence waits until the task's pending events have synced.
                        // Otherwise the item is retried instead of being uploaded ahead of them; a
                        // failed task event needs the driver, so the item is marked failed instead.
                        if (!evidence.isServiceEvidence()) {
                            // FAILED becomes a terminal error; any other result that is not SYNCED
                            // becomes a retryable one, so the item stays queued.
                            val taskSync = TaskEventSyncer.syncPendingForTaskWithResult(applicationContext, evidence.taskId, ownerUid)
                            if (taskSync == TaskEventTaskSyncResult.FAILED) throw TerminalSyncException("任务离线操作同步失败，请先在任务页处理后重试凭证")
                            if (taskSync != TaskEventTaskSyncResult.SYNCED) throw RetryableSyncException("pending task event not synced")
                        }
                        syncOne(evidence)
                    }
                }
                if (syncResult.isSuccess) {
                    // Runs outside runCatching, so an error while completing is not treated as a
                    // sync failure of this item.
                    PendingEvidenceQueue.completeSync(applicationContext, evidence, captured)
                }
                syncResult.onFailure { failure ->
                    PendingEvidenceQueue.validate(applicationContext, captured)
                    if (failure is OfflineQueueStateException) throw failure
                    if (failure is CancellationException) throw failure
                    val errorMessage = failure.toOfflineSyncErrorMessage()
                    // Re-reads the item because syncOne may already have stored a fresh URL and
                    // receipt token; the loop's copy is used if the item is gone.
                    val latest = PendingEvidenceQueue.findPending(applicationContext, evidence.id, ownerUid) ?: evidence
                    if (EvidenceSyncPolicy.shouldRefreshExpiredReceipt(latest, errorMessage)) {
                        // Clears the stored receipt so the next run takes the local-file upload
                        // path again instead of resending the expired token.
                        PendingEvidenceQueue.clearExpiredReceiptForRetry(applicationContext, evidence.id, ownerUid, errorMessage)
                        return@withContext Result.retry()
                    }
                    if (failure.isRetryableOfflineSyncError()) {
                        // A retryable error ends the run after recording it, leaving later items
                        // for the next attempt.
                        PendingEvidenceQueue.recordRetryFailure(applicationContext, evidence.id, ownerUid, errorMessage)
                        return@withContext Result.retry()
                    }
                    // Any other error marks only this item failed and the loop continues with the
                    // next one.
                    PendingEvidenceQueue.markFailedById(applicationContext, evidence.id, ownerUid, errorMessage)
                }
            }

            // The job counts as done only when the driver's queue count is zero; otherwise
            // WorkManager is asked to run it again.
            if (PendingEvidenceQueue.count(applicationContext, ownerUid) <= 0) Result.success() else Result.retry()
        } catch (e: OfflineQueueStateException) {
            Result.failure(
                Data.Builder()
                    .put("error", e.message ?: "离线凭证处理失败，原记录已保留")
                    .build(),
            )
        }
    }

    /**
     * Checks the request id, type and location before anything leaves the device, then resolves
     * the image URL and receipt and sends the action request; every rejection is a
     * TerminalSyncException.
     */
    private suspend fun syncOne(evidence: PendingEvidence) {
        val requestId = DriverRequestId.normalize(evidence.requestId)
            ?: throw TerminalSyncException("凭证请求标识无效，请返回任务重新提交")
        // Items of these two types end here, before the location check or any upload.
        if (evidence.type == "pickup" || evidence.type == "delivery") {
            throw TerminalSyncException("历史离线履约凭证不能自动补传，请返回对应任务并在现场重新核对")
        }
        // The location fix must qualify as a trusted snapshot for the moment the photo was taken,
        // including its age, accuracy and mock flag.
        if (!DriverLocation.isTrustedEvidenceLocationSnapshot(
                lat = evidence.lat,
                lng = evidence.lng,
                capturedAtMillis = evidence.locationCapturedAt,
                accuracyMeters = evidence.locationAccuracyMeters,
                isMock = evidence.mockLocation,
                evidenceCapturedAtMillis = evidence.evidenceCapturedAt,
            )
        ) {
            throw TerminalSyncException("凭证缺少拍摄时可信定位，请返回对应任务重新拍摄后提交")
        }
        // Reuses a receipt stored by an earlier attempt, uploads the local file, or rejects the
        // item, as EvidenceSyncPolicy decides.
        val uploaded = when (EvidenceSyncPolicy.uploadSource(evidence)) {
            EvidenceUploadSource.STORED_RECEIPT -> UploadedEvidence(
                url = evidence.uploadedUrl.orEmpty(),
                receiptToken = evidence.uploadReceiptToken.orEmpty(),
            )
            EvidenceUploadSource.LOCAL_FILE -> uploadLocalImage(evidence).also { fresh ->
                // 上传成功后立即持久化凭证元数据，后续重试不会重复上传
                PendingEvidenceQueue.update(
                    applicationContext,
                    evidence.copy(
                        uploadedUrl = fresh.url,
                        uploadReceiptToken = fresh.receiptToken,
                    ),
                    evidence.ownerUid,
                )
            }
            EvidenceUploadSource.INVALID -> throw TerminalSyncException("上传凭证已失效，请返回任务重新拍摄后提交")
        }
        val location = DriverLocationSample(
            lat = evidence.lat,
            lng = evidence.lng,
            accuracyMeters = evidence.locationAccuracyMeters,
            capturedAtMillis = evidence.locationCapturedAt,
            mockLocation = evidence.mockLocation,
        )
        // Location and request-id fields from evidenceAction are merged with URL, receipt and
        // remark; on a key clash, Map plus keeps the right-hand value.
        val common = DriverLocationPayload.evidenceAction(
            sample = location,
            evidenceCapturedAtMillis = evidence.evidenceCapturedAt,
            requestId = requestId,
        ) + mapOf(
            "evidenceUrl" to uploaded.url,
            "uploadReceiptToken" to uploaded.receiptToken,
            "remark" to evidence.remark,
        )
        // Picks the endpoint by evidence type; unrecognised types go to the generic evidence
        // upload.
        when (evidence.type) {
            "pickup" -> {
                NetworkModule.driverP1Api.goOnline(
                    DriverLocationPayload.onlineHeartbeat(location),
                )
                NetworkModule.driverP1Api.picked(
                    id = evidence.taskId,
                    requestId = requestId,
                    body = common,
                )
            }
            "delivery" -> {
                val codReceipt = if (evidence.codCollected) {
                    CodReceiptContract.parseForOfflineSync(evidence.codReceivedAmount)
                        ?: throw TerminalSyncException("货到付款离线凭证缺少有效实收金额，请返回任务重新核对后提交")
                } else {
                    null
                }
                NetworkModule.driverP1Api.goOnline(
                    DriverLocationPayload.onlineHeartbeat(location),
                )
                NetworkModule.driverP1Api.delivered(
                    id = evidence.taskId,
                    requestId = requestId,
                    body = DeliveryCompletionRequest(
                        requestId = requestId,
                        evidenceUrl = uploaded.url,
                        uploadReceiptToken = uploaded.receiptToken,
                        lat = evidence.lat,
                        lng = evidence.lng,
                        accuracy = evidence.locationAccuracyMeters.toDouble(),
                        capturedAt = evidence.locationCapturedAt,
                        mockLocation = evidence.mockLocation,
                        evidenceCapturedAt = evidence.evidenceCapturedAt,
                        remark = evidence.remark,
                        codCollected = evidence.codCollected.takeIf { it },
                        codReceivedAmount = codReceipt,
                        codCollectionReference = evidence.codCollectionReference
                            ?.trim()
                            ?.takeIf { it.isNotBlank() },
                    ),
                )
            }
            "service_start" -> NetworkModule.driverServiceApi.start(
                id = evidence.taskId,
                body = ServiceStartRequest(
                    photosBefore = JSONArray().put(uploaded.url).toString(),
                    uploadReceiptToken = uploaded.receiptToken,
                    lat = evidence.lat,
                    lng = evidence.lng,
                    evidenceCapturedAt = evidence.evidenceCapturedAt,
                ),
            )
            "service_finish" -> NetworkModule.driverServiceApi.finish(
                id = evidence.taskId,
                body = ServiceFinishRequest(
                    photosAfter = JSONArray().put(uploaded.url).toString(),
                    uploadReceiptToken = uploaded.receiptToken,
                    lat = evidence.lat,
                    lng = evidence.lng,
                    evidenceCapturedAt = evidence.evidenceCapturedAt,
                ),
            )
            else -> NetworkModule.driverP1Api.uploadEvidence(
                common + mapOf(
                    "taskId" to evidence.taskId,
                    "type" to evidence.type,
                    "imageUrl" to uploaded.url,
                ),
            )
        }
    }

    /**
     * These two types skip the task-event wait in doWork and use the service API for ownership
     * checks.
     */
    private fun PendingEvidence.isServiceEvidence(): Boolean =
        type == "service_start" || type == "service_finish"

    /**
     * Returns the item only when it already belongs to ownerUid. An item of another positive owner
     * is skipped and left queued. An item with no positive owner is probed on the server and then
     * discarded or quarantined for a new photo, so it is never uploaded in this run.
     */
    private suspend fun ensureOwnedByCurrentDriver(
        evidence: PendingEvidence,
        ownerUid: Long,
    ): PendingEvidence? {
        if (evidence.ownerUid == ownerUid) return evidence
        if (evidence.ownerUid > 0L) return null

        val owned = runCatching {
            if (evidence.isServiceEvidence()) {
                // Ownership of service evidence means the task id appears exactly among the
                // driver's ongoing service tasks.
                NetworkModule.driverServiceApi.ongoing().any { exactPositiveLong(it["id"]) == evidence.taskId }
            } else {
                // For other evidence, a task detail call that completes without error counts as
                // ownership.
                NetworkModule.driverP1Api.taskDetail(evidence.taskId)
                true
            }
        }.getOrElse { error ->
            if (error is CancellationException ||
                error.isRetryableOfflineSyncError()
            ) throw error
            // A non-retryable probe error counts as not owned, so the legacy item is discarded;
            // retryable errors and cancellation propagate to doWork.
            false
        }
        if (!owned) {
            PendingEvidenceQueue.discardLegacy(applicationContext, evidence.id)
            return null
        }
        PendingEvidenceQueue.quarantineLegacyForRephoto(applicationContext, evidence.id, ownerUid)
        return null
    }

    /**
     * Parses ids as exact positive longs: "42" and "42.0" give 42, while "42.5", "0", non-numeric
     * text and null all give null through the caught exception or the positivity filter.
     */
    private fun exactPositiveLong(value: Any?): Long? = runCatching {
        BigDecimal(value?.toString()?.trim()).longValueExact().takeIf { it > 0L }
    }.getOrNull()

    /**
     * Sends the local JPEG as a multipart upload along with the business type, task, action type
     * and capture time, and requires both a URL and a receipt token in the response.
     */
    private suspend fun uploadLocalImage(evidence: PendingEvidence): UploadedEvidence {
        val path = evidence.localImagePath ?: throw TerminalSyncException("missing local image")
        val file = File(path)
        // A missing or zero-length file cannot be uploaded, so the item fails terminally instead
        // of retrying forever.
        if (!file.exists() || file.length() <= 0L) throw TerminalSyncException("local image missing")
        val body = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        // Service types map to fixed names; any other type gets a driver prefix, so a type of
        // "abc" becomes "driver-abc".
        val businessType = when (evidence.type) {
            "service_start" -> "driver-service-start"
            "service_finish" -> "driver-service-finish"
            else -> "driver-${evidence.type}"
        }.toRequestBody("text/plain".toMediaTypeOrNull())
        val uploaded = NetworkModule.uploadApi.uploadImage(
            file = part,
            type = businessType,
            taskId = evidence.taskId.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
            actionType = evidence.type.toRequestBody("text/plain".toMediaTypeOrNull()),
            evidenceCapturedAt = evidence.evidenceCapturedAt.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
        )
        // A missing or non-string field becomes an empty string and fails the completeness check
        // below.
        val url = (uploaded["url"] as? String)?.trim().orEmpty()
        val receiptToken = (uploaded["receiptToken"] as? String)?.trim().orEmpty()
        if (url.isBlank() || receiptToken.isBlank()) throw TerminalSyncException("上传回执不完整，请返回任务重新拍摄后提交")
        return UploadedEvidence(url, receiptToken)
    }

    /**
     * Pairs the image URL with its receipt token, whether they came from the stored record or a
     * fresh upload.
     */
    private data class UploadedEvidence(
        val url: String,
        val receiptToken: String,
    )
}
