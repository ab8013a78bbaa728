/*
 * Pins down how EvidenceSyncPolicy and ServiceEvidenceRecoveryPolicy handle a queued
 * PendingEvidence record. They decide which source a retry uploads from, when an expiry message
 * leads to a fresh upload, and which fields make two records the same business item. They also
 * decide which submission outcomes allow the local photo to be deleted. Each test derives variants
 * from one fixture with copy, so only the field under test changes.
 */
package com.syrania.youxiaojiang.driver.data.offline

import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** How queued evidence is uploaded and when its local photo may go. */
class EvidenceSyncPolicyTest {
    /**
     * The fixture has a local path, an uploaded URL and a receipt token, so by default it
     * qualifies for the stored receipt.
     */
    private val item = PendingEvidence(
        ownerUid = 7L, taskId = 3L, type = "service_start", localImagePath = "/x/p.jpg",
        uploadedUrl = "https://cdn/p.jpg", uploadReceiptToken = "rt", lat = 31.2, lng = 121.5,
        remark = null, codCollected = false, codReceivedAmount = null, codCollectionReference = null,
    )

    @Test fun storedReceiptNeedsBothUrlAndTokenOtherwiseTheLocalFileIsUsed() {
        assertEquals(EvidenceUploadSource.STORED_RECEIPT, EvidenceSyncPolicy.uploadSource(item))
        // A blank token counts as missing, so the local file is used even though the URL is still
        // set.
        assertEquals(EvidenceUploadSource.LOCAL_FILE, EvidenceSyncPolicy.uploadSource(item.copy(uploadReceiptToken = " ")))
        // With no token and an empty path, neither source is usable, and the result is INVALID.
        assertEquals(EvidenceUploadSource.INVALID, EvidenceSyncPolicy.uploadSource(item.copy(uploadReceiptToken = null, localImagePath = "")))
    }

    @Test fun expiredReceiptIsRefreshedOnlyWhenThePhotoIsStillOnDisk() {
        assertTrue(EvidenceSyncPolicy.shouldRefreshExpiredReceipt(item, "上传回执已过期，请重新上传"))
        assertTrue(EvidenceSyncPolicy.shouldRefreshExpiredReceipt(item, "票据已过期"))
        // Without a local path there is nothing to upload again, so even an expiry message does
        // not lead to a refresh.
        assertFalse(EvidenceSyncPolicy.shouldRefreshExpiredReceipt(item.copy(localImagePath = null), "票据已过期"))
        assertFalse(EvidenceSyncPolicy.shouldRefreshExpiredReceipt(item, "订单状态不允许"))
    }

    @Test fun sameBusinessKeyIgnoresTheRecordId() {
        assertTrue(EvidenceSyncPolicy.sameBusinessKey(item, item.copy(id = item.id + 1, requestId = "other")))
        assertFalse(EvidenceSyncPolicy.sameBusinessKey(item, item.copy(type = "service_finish")))
        assertFalse(EvidenceSyncPolicy.sameBusinessKey(item, item.copy(ownerUid = 8L)))
    }

    @Test fun localPhotoIsDeletedOnlyAfterServerConfirmation() {
        // A 409 HTTP rejection is final and keeps the photo, while an IOException is treated as
        // worth retrying; only a null error counts as server confirmation.
        val rejected = HttpException(Response.error<Any>(409, "conflict".toResponseBody()))
        assertEquals(ServiceEvidenceDisposition.SERVER_CONFIRMED, ServiceEvidenceRecoveryPolicy.afterSubmission(null))
        assertEquals(ServiceEvidenceDisposition.PENDING_RETRY, ServiceEvidenceRecoveryPolicy.afterSubmission(IOException("x")))
        assertEquals(ServiceEvidenceDisposition.FAILED_PRESERVED, ServiceEvidenceRecoveryPolicy.afterSubmission(rejected))
        assertTrue(ServiceEvidenceRecoveryPolicy.mayDeleteLocalPhoto(ServiceEvidenceDisposition.SERVER_CONFIRMED))
        assertFalse(ServiceEvidenceRecoveryPolicy.mayDeleteLocalPhoto(ServiceEvidenceDisposition.FAILED_PRESERVED))
    }
}
