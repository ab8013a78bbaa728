/*
 * Picks how one pending evidence item is uploaded. A stored receipt comes first, then the local
 * image, otherwise the item is invalid. It also flags when an expired stored receipt should be
 * dropped in favour of re-uploading the local file.
 */
package com.syrania.youxiaojiang.driver.data.offline

/**
 * 票据同步策略。已保存的回执优先，其次使用本地文件。
 */
object EvidenceSyncPolicy {
    fun uploadSource(item: PendingEvidence): EvidenceUploadSource =
        when {
            // The receipt needs both the URL and the token. A URL without a token falls through to
            // the local-file check, even when a local file is present.
            !item.uploadedUrl.isNullOrBlank() && !item.uploadReceiptToken.isNullOrBlank() ->
                EvidenceUploadSource.STORED_RECEIPT
            !item.localImagePath.isNullOrBlank() -> EvidenceUploadSource.LOCAL_FILE
            else -> EvidenceUploadSource.INVALID
        }

    fun sameBusinessKey(left: PendingEvidence, right: PendingEvidence): Boolean =
        left.ownerUid == right.ownerUid &&
            left.taskId == right.taskId &&
            left.type == right.type

    /** 有本地文件、当前使用已保存回执且错误提示票据或回执已过期时，需要刷新回执。 */
    fun shouldRefreshExpiredReceipt(item: PendingEvidence, errorMessage: String): Boolean =
        !item.localImagePath.isNullOrBlank() &&
            uploadSource(item) == EvidenceUploadSource.STORED_RECEIPT &&
            (errorMessage.contains("票据已过期") || errorMessage.contains("回执已过期"))
}
