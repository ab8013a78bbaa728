/*
 * Lets the user retry one failed evidence upload as a zero-argument callback. After
 * validateEvidenceState, the recapture case discards the failed entry and starts a fresh capture
 * through shoot, using the shared location, photo and progress states, but only if the discard
 * succeeded. Otherwise the entry is put back into the upload queue. When the queue accepts the
 * action, failedEvidence is reloaded for this task and type. An OfflineQueueStateException is
 * reported through showEvidenceError, while any other error is rethrown.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

import java.io.File

import kotlinx.coroutines.CoroutineScope

// 重试补传失败的凭证：需要重拍时先丢弃旧的失败项再打开相机，否则重新放回补传队列。
internal class EvidenceRetryAction(
    private val requiresRecapture: Boolean,
    private val ctx: android.content.Context,
    private val failed: PendingEvidence,
    private val evidenceSession: DriverAccountSession?,
    private val evidencePageActive: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val evidenceQueueError: MutableState<String?>,
    private val locating: MutableState<Boolean>,
    private val uploading: MutableState<Boolean>,
    private val submitting: MutableState<Boolean>,
    private val type: String,
    private val cameraPerm: ManagedActivityResultLauncher<String, Boolean>,
    private val lat: MutableDoubleState,
    private val lng: MutableDoubleState,
    private val locationCapturedAt: MutableLongState,
    private val locationAccuracyMeters: MutableFloatState,
    private val locationIsMock: MutableState<Boolean>,
    private val photoCapturedAt: MutableLongState,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhotoFile: MutableState<File?>,
    private val taskId: Long,
    private val failedEvidence: MutableState<List<PendingEvidence>>,
) : () -> Unit {
    override fun invoke() {
        // The whole sequence runs inside runCatching, so a queue state failure from any step is
        // handled in one place.
        runCatching {
            validateEvidenceState(ctx, evidenceSession, evidencePageActive)
            val accepted = if (requiresRecapture) {
                // shoot runs only when discardFailed returned true, and that same result becomes
                // accepted.
                PendingEvidenceQueue.discardFailed(ctx, failed.id).also { discarded ->
                    if (discarded) shoot(
                        scope, ctx, evidenceSession, evidencePageActive, evidenceQueueError,
                        locating, uploading, submitting, type, cameraPerm, lat, lng,
                        locationCapturedAt, locationAccuracyMeters, locationIsMock,
                        photoCapturedAt, takePhoto, pendingPhotoFile,
                    )
                }
            } else {
                PendingEvidenceQueue.retryFailed(ctx, failed.id)
            }
            // A rejected discard or retry skips both the list refresh and the toast.
            if (!accepted) return@runCatching
            // 刷新当前任务、当前类型的补传失败列表
            failedEvidence.value = PendingEvidenceQueue.failed(ctx)
                .filter { it.taskId == taskId && it.type == type }
            // The recapture path shows no toast, because the camera flow is starting instead.
            if (!requiresRecapture) Toast.makeText(ctx, "已重新加入补传队列", Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            if (error is OfflineQueueStateException) {
                showEvidenceError(ctx, evidenceQueueError, error)
            } else {
                // Errors other than OfflineQueueStateException reach the caller unchanged.
                throw error
            }
        }
    }
}
