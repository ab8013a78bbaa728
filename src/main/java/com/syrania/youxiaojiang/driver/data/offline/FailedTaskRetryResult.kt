/*
 * Lists four outcomes, each paired with queue state by FailedTaskRetryTransition.
 */
package com.syrania.youxiaojiang.driver.data.offline

enum class FailedTaskRetryResult {
    REQUEUED,
    ALREADY_PENDING,
    NOT_FOUND,
    OWNER_MISMATCH
}
