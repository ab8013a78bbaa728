/*
 * Outcome categories of a task's offline sync state, chosen by TaskActionSyncPolicy.evaluate.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal enum class TaskActionSyncKind {
    CLEAR,
    PENDING,
    FAILED,
    CORRUPT
}
