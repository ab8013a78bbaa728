/*
 * Maps evidence type strings to display labels and decides whether a delivery task may open.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

object SyncCenterPolicy {
    fun evidenceLabel(type: String): String = when (type) {
        "pickup" -> "取货照片"
        "delivery" -> "送达照片"
        "signature" -> "签收照片"
        "exception" -> "异常照片"
        else -> "原业务凭证"
    }

    /** 仅当类型已知且 taskId 为正时才允许打开任务。 */
    fun deliveryTaskCanOpen(taskId: Long, type: String): Boolean =
        taskId > 0 && type in setOf("pickup", "delivery", "signature", "exception")
}
