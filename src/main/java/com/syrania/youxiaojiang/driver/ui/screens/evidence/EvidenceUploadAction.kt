/*
 * Uploads a captured evidence photo for a task and updates the screen state from the outcome. The
 * page-active flag is checked first, then passed into PendingEvidenceQueue.withValidatedQueues as
 * an UploadedPageActiveCheck, and uploadImageFile runs inside that call. A null result marks the
 * upload failed, while a result fills photoUrl and photoReceiptToken, which EvidenceRemoteCall
 * later sends with a delivery. OfflineQueueStateException resets the busy flags and is shown
 * through showEvidenceError, and other exceptions are not caught here.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

import java.io.File

internal class EvidenceUploadAction(
    private val ctx: Context,
    private val evidenceSession: DriverAccountSession,
    private val evidencePageActive: MutableState<Boolean>,
    private val localFile: File,
    private val taskId: Long,
    private val type: String,
    private val photoCapturedAt: MutableLongState,
    private val submitting: MutableState<Boolean>,
    private val uploadFailed: MutableState<Boolean>,
    private val photoUrl: MutableState<String>,
    private val photoReceiptToken: MutableState<String>,
    private val uploading: MutableState<Boolean>,
    private val evidenceQueueError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            validateEvidenceState(ctx, evidenceSession, evidencePageActive)
            val evidence = PendingEvidenceQueue.withValidatedQueues(
                ctx,
                evidenceSession,
                UploadedPageActiveCheck(evidencePageActive),
            ) {
                uploadImageFile(
                    localFile,
                    taskId,
                    type,
                    photoCapturedAt.longValue,
                )
            }
            submitting.value = false
            // A null result shows a long toast saying live network is needed and the photo was not
            // uploaded.
            if (evidence == null) {
                uploadFailed.value = true
                Toast.makeText(ctx, "现场履约需要实时网络，照片未上传，请恢复网络后重试", Toast.LENGTH_LONG).show()
            } else {
                // The toast asks the driver to confirm submit again, so the stored URL and receipt
                // token are sent on that second submit.
                photoUrl.value = evidence.url
                photoReceiptToken.value = evidence.receiptToken
                uploadFailed.value = false
                Toast.makeText(ctx, "照片已上传，请再次确认提交", Toast.LENGTH_SHORT).show()
            }
        } catch (e: OfflineQueueStateException) {
            submitting.value = false
            uploading.value = false
            showEvidenceError(ctx, evidenceQueueError, e)
        }
    }
}
