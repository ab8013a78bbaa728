/*
 * Defines navigation route patterns with placeholders, plus builders that fill them into concrete
 * route strings.
 */
package com.syrania.youxiaojiang.driver.ui

object Routes {
    const val MAIN = "main"
    const val MAIN_TAB = "main?tab={tab}"
    const val ONGOING = "ongoing"
    const val ORDER_LIST = "orders?status={status}"
    const val TASK_PLAZA = "task_plaza"
    const val ORDER_DETAIL = "order/{id}"
    const val DELIVERY_TASK_DETAIL = "delivery_task/{id}"
    const val EARNING = "earning"
    const val LOGIN = "login"
    const val SCAN = "scan?action={action}&id={id}"
    const val EVIDENCE_UPLOAD = "evidence_upload?taskId={taskId}&type={type}"
    const val SYNC_CENTER = "sync_center"
    const val ABOUT_UPDATE = "about_update"

    /**
     * A null or blank status yields an empty status query value, so the result still matches the
     * ORDER_LIST pattern.
     */
    fun orderList(status: String? = null) = if (status.isNullOrBlank()) "orders?status=" else "orders?status=$status"
    /**
     * With no argument this gives main?tab=plaza.
     */
    fun main(tab: String = "plaza") = "main?tab=$tab"
    fun orderDetail(id: Long) = "order/$id"
    fun deliveryTaskDetail(id: Long) = "delivery_task/$id"
    /**
     * A null id leaves the id parameter empty, so scan() gives scan?action=lookup&id=.
     */
    fun scan(action: String = "lookup", id: Long? = null) = "scan?action=$action&id=${id ?: ""}"
    fun evidenceUpload(taskId: Long, type: String) = "evidence_upload?taskId=$taskId&type=$type"
}
