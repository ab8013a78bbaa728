package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

/** 一次服务端最新摘要对应的放弃失败记录确认；动作完整绑定失败事件身份。 */
data class FailedTaskDiscardConfirmation(
    val accountSession: DriverAccountSession,
    val ownerUid: Long,
    val failedEventId: String,
    val taskId: Long,
    val action: String,
    val requestId: String,
    val attempts: Int,
    val authoritativeStatus: String?,
    val authoritativeDigest: String,
    val refreshedAt: Long
)
