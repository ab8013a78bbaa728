/*
 * Holds a task action's sync status; any kind other than CLEAR counts as blocking progress.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal data class TaskActionSyncState(
    val kind: TaskActionSyncKind,
    val actionType: String? = null,
    val note: String? = null,
    val eventId: String? = null,
) {
    val blocksProgress: Boolean get() = kind != TaskActionSyncKind.CLEAR
}
