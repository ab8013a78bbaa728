/*
 * Decodes a captured photo, shows it, then uploads it through the pending-evidence queue while the
 * evidence page stays active, writing each outcome into the caller's Compose state holders. The
 * steps run in a fixed order: validate, decode on the IO dispatcher, publish the bitmap, upload.
 * An OfflineQueueStateException from validation or the queue call is caught, clears both busy
 * flags and is reported through showEvidenceError.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun takePhotoUpload(
    ctx: Context,
    evidenceSession: DriverAccountSession,
    evidencePageActive: MutableState<Boolean>,
    file: File,
    photoBitmap: MutableState<Bitmap?>,
    taskId: Long,
    type: String,
    photoCapturedAt: MutableLongState,
    uploading: MutableState<Boolean>,
    photoUrl: MutableState<String>,
    photoReceiptToken: MutableState<String>,
    uploadFailed: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    evidenceQueueError: MutableState<String?>
) {
    try {
        // If this throws, the decode never runs, so no bitmap is published.
        validateEvidenceState(ctx, evidenceSession, evidencePageActive)
        // Decoding runs off the caller's thread, and the bitmap is assigned back on the caller's
        // context.
        val bmp = withContext(Dispatchers.IO) { decodeTakenPhoto(file) }
        photoBitmap.value = bmp

        // The upload only runs while the evidence page is still active
        val uploaded = PendingEvidenceQueue.withValidatedQueues(
            ctx,
            evidenceSession,
            UploadedPageActiveCheck(evidencePageActive)
        ) {
            uploadImageFile(
                file,
                taskId,
                type,
                photoCapturedAt.longValue
            )
        }
        // Cleared for both success and null results, while the catch clears it on its own path.
        uploading.value = false
        if (uploaded != null) {
            photoUrl.value = uploaded.url
            photoReceiptToken.value = uploaded.receiptToken
            uploadFailed.value = false
        } else {
            uploadFailed.value = true
            Toast.makeText(ctx, "照片上传失败，请保持现场网络后重试", Toast.LENGTH_LONG).show()
        }
    } catch (e: OfflineQueueStateException) {
        submitting.value = false
        uploading.value = false
        showEvidenceError(ctx, evidenceQueueError, e)
    }
}
