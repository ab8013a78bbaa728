/*
 * Names the three sync queues, each with a display label.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

enum class SyncQueueKind(val label: String) {
    TASKS("任务"),
    PHOTOS("凭证"),
    LOCATIONS("位置"),
}
