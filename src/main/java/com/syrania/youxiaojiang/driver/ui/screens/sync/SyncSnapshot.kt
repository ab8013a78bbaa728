/*
 * Holds one read of sync state: counts, pending and failed photo evidence, and problem messages.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence

internal data class SyncSnapshot(
    val counts: SyncCenterCounts,
    val pendingPhotos: List<PendingEvidence>,
    val failedPhotos: List<PendingEvidence>,
    val problems: List<String>,
)
