/*
 * Possible outcomes of submitting service evidence, from confirmed to preserved.
 */
package com.syrania.youxiaojiang.driver.data.offline

enum class ServiceEvidenceDisposition {
    SERVER_CONFIRMED,
    PENDING_RETRY,
    FAILED_PRESERVED
}
