/*
 * Result of one sync run: a retry flag, an account-change flag, and the attempted event ids.
 */
package com.syrania.youxiaojiang.driver.data.offline

data class TaskEventSyncRunResult(
    val shouldRetry: Boolean,
    val accountChanged: Boolean,
    val attemptedEventIds: List<String>,
)
