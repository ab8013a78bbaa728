/*
 * Queues a photo as PendingEvidence and runs EvidenceSyncWorker against the test backend with a
 * stored session. On success, the worker uploads the photo, posts the evidence, removes the item
 * and deletes the file. When the server refuses the post, the item moves to the failed list and
 * keeps its receipt token and error message.
 */
package com.syrania.youxiaojiang.driver.jobs

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.offline.EvidenceSyncWorker
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.ws.ChatWs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** A queued service start/finish photo is uploaded and posted by EvidenceSyncWorker. */
@RunWith(AndroidJUnit4::class)
class EvidenceSyncJobTest {
    @Before fun setUp() = DriverSteps.startWithStoredSession()

    @After fun tearDown() = ChatWs.resetRuntimeAfterTest()

    /**
     * Each call creates a new four-byte file under filesDir/pending_evidence, named by nanoTime so
     * the paths do not clash.
     */
    private fun photo(): File = File(DriverSteps.app.filesDir, "pending_evidence/${System.nanoTime()}.jpg").apply {
        parentFile!!.mkdirs()
        writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte()))
    }

    /** The item the service screen queues after a retryable failure: a photo with the fix frozen when it was taken. */
    private fun queued(serviceId: Long, action: String, file: File): PendingEvidence {
        // The location fix and the evidence share one timestamp, so the fix is judged fresh at
        // capture time.
        val now = System.currentTimeMillis()
        // The type is built from the action, for example "service_start". Because uploadedUrl and
        // uploadReceiptToken are null, the worker must upload the file first.
        return PendingEvidence(
            taskId = serviceId, type = "service_$action", localImagePath = file.path, uploadedUrl = null, uploadReceiptToken = null,
            lat = 31.2304, lng = 121.4737, locationCapturedAt = now, locationAccuracyMeters = 8f, mockLocation = false,
            evidenceCapturedAt = now, remark = null, codCollected = false, codReceivedAmount = null, codCollectionReference = null,
        ).also { PendingEvidenceQueue.enqueue(DriverSteps.app, it) }
    }

    @Test fun aQueuedStartPhotoIsUploadedPostedAndDeleted() {
        val file = photo()
        queued(4102L, "start", file) // 4102: arrived at the customer
        // Runs the work that was scheduled under this unique name, rather than building the worker
        // directly.
        DriverSteps.runScheduledWork("yxj_pending_evidence_sync")
        // Neither queue keeps the item once it has been posted successfully.
        assertEquals(0, PendingEvidenceQueue.count(DriverSteps.app))
        assertEquals(0, PendingEvidenceQueue.failedCount(DriverSteps.app))
        // The local photo is removed once its evidence has been accepted.
        assertFalse(file.exists())
        val order = runBlocking { NetworkModule.driverServiceApi.ongoing() }.first { (it["id"] as Number).toLong() == 4102L }
        assertEquals("in_service", order["status"])
        // The server now lists the uploaded photo under photosBefore, which confirms that a start
        // photo was recorded.
        assertTrue(order["photosBefore"].toString().contains("uploads"))
    }

    @Test fun aFinalRejectionMovesThePhotoToFailedWithItsReceipt() {
        queued(4101L, "finish", photo()) // 4101 has not started, so the server refuses (409)
        val result = runBlocking { TestListenableWorkerBuilder<EvidenceSyncWorker>(DriverSteps.app).build().doWork() }
        // The worker still reports success, because a final rejection is parked rather than
        // retried.
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(0, PendingEvidenceQueue.count(DriverSteps.app))
        val failed = PendingEvidenceQueue.failed(DriverSteps.app).single()
        // The upload succeeded before the post was refused, so the failed item keeps the receipt
        // token that starts with "rcpt_".
        assertTrue(failed.uploadReceiptToken!!.startsWith("rcpt_"))
        // The server's message is stored in lastError and also serves as the assertion message if
        // this check fails.
        assertTrue(failed.lastError!!, failed.lastError!!.contains("不能执行此操作"))
    }
}
