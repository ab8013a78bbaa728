/*
 * Builds the click handler for syncing queued evidence photos from the service screen. It checks
 * the evidence state first. It starts background sync only when something is pending. It then
 * reloads the pending and failed lists, and a toast tells the driver what happened.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.ui.screens.evidence.showEvidenceError
import com.syrania.youxiaojiang.driver.ui.screens.evidence.validateEvidenceState

/**
 * Returns a lambda; building it does nothing, and each invocation re-reads the current state
 * values.
 */
internal fun evidenceSyncAction(
    ctx: Context,
    evidenceSession: DriverAccountSession,
    evidencePageActive: MutableState<Boolean>,
    servicePendingEvidence: MutableState<List<PendingEvidence>>,
    serviceFailedEvidence: MutableState<List<PendingEvidence>>,
    evidenceQueueError: MutableState<String?>
) = {
    try {
        validateEvidenceState(ctx, evidenceSession, evidencePageActive)
        // An empty pending list means only failed items can remain, so no sync is scheduled and
        // the driver is told to retake them instead.
        val retryOnly = servicePendingEvidence.value.isEmpty()
        if (!retryOnly) {
            PendingEvidenceQueue.schedule(ctx)
        }
        // Runs in both cases so the pending and failed lists match the queue after scheduling.
        refreshServiceEvidenceQueue(
            ctx = ctx,
            session = evidenceSession,
            pageActive = evidencePageActive,
            pending = servicePendingEvidence,
            failed = serviceFailedEvidence,
            error = evidenceQueueError
        )
        Toast.makeText(
            ctx,
            if (retryOnly) "失败凭证已保留，请在对应任务重新定位并重拍" else "已启动自动同步",
            Toast.LENGTH_LONG
        ).show()
    } catch (error: OfflineQueueStateException) {
        // Only OfflineQueueStateException is caught here, and it skips the toast; any other
        // exception escapes the lambda.
        showEvidenceError(ctx, evidenceQueueError, error)
    }
}
