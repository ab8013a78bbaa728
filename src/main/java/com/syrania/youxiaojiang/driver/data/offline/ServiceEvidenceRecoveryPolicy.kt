/*
 * Maps a submission error to a disposition, where null means the server confirmed, and allows
 * deleting the local photo only after confirmation, never while it is pending retry or preserved.
 */
package com.syrania.youxiaojiang.driver.data.offline

object ServiceEvidenceRecoveryPolicy {
    fun afterSubmission(error: Throwable?): ServiceEvidenceDisposition = when {
        error == null -> ServiceEvidenceDisposition.SERVER_CONFIRMED
        error.isRetryableOfflineSyncError() -> ServiceEvidenceDisposition.PENDING_RETRY
        else -> ServiceEvidenceDisposition.FAILED_PRESERVED
    }

    fun mayDeleteLocalPhoto(disposition: ServiceEvidenceDisposition): Boolean =
        disposition == ServiceEvidenceDisposition.SERVER_CONFIRMED
}
