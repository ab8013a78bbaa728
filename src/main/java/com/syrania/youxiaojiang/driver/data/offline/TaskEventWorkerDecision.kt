/*
 * Lists the three outcomes that doWork maps to WorkManager results.
 */
package com.syrania.youxiaojiang.driver.data.offline

enum class TaskEventWorkerDecision {
    SUCCESS,
    RETRY,
    FAILURE
}
