package com.syrania.youxiaojiang.driver.data.model

/**
 * 培训进度
 */
data class TrainingProgress(
    val id: Long? = null,
    val courseId: Long,
    val status: String,
    val watchedSec: Int? = null,
    val examScore: Int? = null,
    val examAttempts: Int? = null,
    val passedAt: String? = null,
    val certificateUrl: String? = null
)
