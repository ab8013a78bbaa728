/*
 * Passes the evidence file, action, service id and capture time unchanged, in order, to
 * uploadServiceEvidence.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import java.io.File

internal suspend fun uploadEvidenceCall(
    file: File,
    action: String,
    serviceId: Long,
    evidenceCapturedAt: Long
) = uploadServiceEvidence(
    file,
    action,
    serviceId,
    evidenceCapturedAt
)
