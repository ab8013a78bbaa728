package com.syrania.youxiaojiang.driver.ui.screens.sync

import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence

// Stable item key for pending evidence lazy list.
internal object PendingEvidenceKey : (PendingEvidence) -> Any {
    /**
     * The "pending:" prefix keeps these keys apart from failed keys for the same id.
     */
    override fun invoke(it: PendingEvidence): Any = "pending:${it.id}"
}
