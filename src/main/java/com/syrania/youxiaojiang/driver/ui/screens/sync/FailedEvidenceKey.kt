package com.syrania.youxiaojiang.driver.ui.screens.sync

import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence

// Stable item key for failed evidence lazy list.
internal object FailedEvidenceKey : (PendingEvidence) -> Any {
    /**
     * The "failed:" prefix keeps these keys apart from pending keys for the same id.
     */
    override fun invoke(it: PendingEvidence): Any = "failed:${it.id}"
}
