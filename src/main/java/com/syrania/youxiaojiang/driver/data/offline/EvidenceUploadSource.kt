/*
 * Outcome of EvidenceSyncPolicy.uploadSource for one pending evidence item.
 */
package com.syrania.youxiaojiang.driver.data.offline

enum class EvidenceUploadSource {
    STORED_RECEIPT,
    LOCAL_FILE,
    INVALID
}
