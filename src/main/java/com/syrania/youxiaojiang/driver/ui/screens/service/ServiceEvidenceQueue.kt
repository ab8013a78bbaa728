/*
 * Supports the start and finish photos of a service order: uploading a photo for a receipt,
 * building the offline queue item for a failed submission, and reading the queued items back into
 * screen state. The action name ties these together: the upload sends "driver-service-<action>"
 * and "service_<action>", queue items use type "service_<action>", and the refresh keeps only
 * types starting with "service_". serviceEvidenceActionState turns pending and failed key sets
 * into a per-order badge state, and the keys it checks have the "id:type" form that
 * serviceEvidenceKey builds.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.core.location.LocationCompat
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.ui.screens.evidence.showEvidenceError
import com.syrania.youxiaojiang.driver.ui.screens.evidence.validateEvidenceState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** One uploaded service photo: its url and the receipt that start/finish must present. */
internal data class UploadedServiceEvidence(val url: String, val receiptToken: String)

/** Where an order's start or finish photo stands in the offline queue. */
internal enum class ServiceEvidenceActionState { NONE, PENDING, FAILED }

/**
 * For example, id 42 and type "start" give "42:start".
 */
internal fun serviceEvidenceKey(id: Long, type: String): String = "$id:$type"

internal fun serviceEvidenceActionState(
    id: Long?,
    type: String,
    pendingKeys: Set<String>,
    failedKeys: Set<String>
): ServiceEvidenceActionState = when {
    id == null -> ServiceEvidenceActionState.NONE
    // Failed is checked before pending, so a key in both sets reports FAILED; a null id is always
    // NONE.
    serviceEvidenceKey(id, type) in failedKeys -> ServiceEvidenceActionState.FAILED
    serviceEvidenceKey(id, type) in pendingKeys -> ServiceEvidenceActionState.PENDING
    else -> ServiceEvidenceActionState.NONE
}

/** Uploads the photo as driver-service-<action>; both url and receipt are required. */
internal suspend fun uploadServiceEvidence(
    file: File,
    action: String,
    serviceId: Long,
    evidenceCapturedAt: Long
): UploadedServiceEvidence = withContext(Dispatchers.IO) {
    // Every form field after the file is sent as a text/plain part, in the order uploadImage takes
    // its parameters.
    val text = "text/plain".toMediaTypeOrNull()
    val uploaded = NetworkModule.uploadApi.uploadImage(
        MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/jpeg".toMediaTypeOrNull())),
        "driver-service-$action".toRequestBody(text),
        serviceId.toString().toRequestBody(text),
        "service_$action".toRequestBody(text),
        evidenceCapturedAt.toString().toRequestBody(text)
    )
    // Missing or non-string values become empty after trimming, which the following check rejects.
    val url = (uploaded["url"] as? String)?.trim().orEmpty()
    val receiptToken = (uploaded["receiptToken"] as? String)?.trim().orEmpty()
    // error() throws IllegalStateException with this text, so the caller gets a user-facing
    // message instead of a half-filled result.
    if (url.isBlank() || receiptToken.isBlank()) error("上传回执不完整，请重新拍摄")
    UploadedServiceEvidence(url, receiptToken)
}

/** The queue item for a start/finish photo whose submission failed, owned by the current driver. */
internal fun serviceEvidenceItem(
    serviceId: Long,
    action: String,
    file: File,
    uploaded: UploadedServiceEvidence?,
    frozenLocation: Location,
    evidenceCapturedAt: Long
): PendingEvidence = PendingEvidence(
    ownerUid = TokenStore.captureSession().ownerUid,
    taskId = serviceId,
    type = "service_$action",
    localImagePath = file.path,
    uploadedUrl = uploaded?.url,
    uploadReceiptToken = uploaded?.receiptToken,
    lat = frozenLocation.latitude,
    lng = frozenLocation.longitude,
    locationCapturedAt = frozenLocation.time,
    locationAccuracyMeters = frozenLocation.accuracy,
    mockLocation = LocationCompat.isMock(frozenLocation),
    evidenceCapturedAt = evidenceCapturedAt,
    remark = null,
    codCollected = false,
    codReceivedAmount = null,
    codCollectionReference = null
)

/** Re-reads the queued and failed service photos of this driver into the screen's lists. */
internal fun refreshServiceEvidenceQueue(
    ctx: Context,
    session: DriverAccountSession,
    pageActive: MutableState<Boolean>,
    pending: MutableState<List<PendingEvidence>>,
    failed: MutableState<List<PendingEvidence>>,
    error: MutableState<String?>
) {
    try {
        // If validation throws OfflineQueueStateException, both lists keep their previous contents
        // and the error is shown; other exceptions are not caught here.
        validateEvidenceState(ctx, session, pageActive)
        // The queue is shared with other evidence kinds, so only types starting with "service_"
        // are kept.
        pending.value = PendingEvidenceQueue.load(ctx).filter { it.type.startsWith("service_") }
        failed.value = PendingEvidenceQueue.failed(ctx).filter { it.type.startsWith("service_") }
        // A successful read clears any earlier queue error.
        error.value = null
    } catch (e: OfflineQueueStateException) {
        showEvidenceError(ctx, error, e)
    }
}
