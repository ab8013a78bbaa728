/*
 * Pairs a TaskEventQueueState with the FailedTaskRetryResult reported alongside it.
 */
package com.syrania.youxiaojiang.driver.data.offline

data class FailedTaskRetryTransition(
    val state: TaskEventQueueState,
    val result: FailedTaskRetryResult
)
