/*
 * Lists the per-task outcomes of a sync, including an account change.
 */
package com.syrania.youxiaojiang.driver.data.offline

enum class TaskEventTaskSyncResult {
    SYNCED,
    RETRY_PENDING,
    FAILED,
    ACCOUNT_CHANGED
}
