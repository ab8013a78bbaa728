/*
 * Decides from a DeliveryTask's fields whether a rejected COD collection report may be
 * resubmitted, and whether a later fetched task confirms that resubmission.
 */
package com.syrania.youxiaojiang.driver.data.model

object CodCollectionResubmissionPolicy {
    fun canResubmit(task: DeliveryTask): Boolean {
        return task.status == "delivered" &&
            task.codFlag == true &&
            task.codCollectionStatus?.trim()?.lowercase() == "rejected" &&
            task.codReportId != null &&
            task.codReportId > 0 &&
            task.codReportRevision != null &&
            task.codReportRevision > 0 &&
            task.codAmount != null &&
            task.codAmount.signum() > 0
    }

    fun isAuthoritativeSuccess(
        task: DeliveryTask?,
        previousRevision: Int,
    ): Boolean {
        // Example: with previousRevision 2, success needs the status "reported" and a revision of
        // 3 or more.
        return task != null &&
            task.codCollectionStatus?.trim()?.lowercase() == "reported" &&
            task.codReportRevision != null &&
            task.codReportRevision > previousRevision
    }
}
