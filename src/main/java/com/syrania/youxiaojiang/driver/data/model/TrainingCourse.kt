package com.syrania.youxiaojiang.driver.data.model

/**
 * 培训课程
 */
data class TrainingCourse(
    val id: Long,
    val code: String? = null,
    val title: String,
    val description: String? = null,
    val category: String,
    val videoUrl: String? = null,
    val durationSec: Int? = null,
    val contentText: String? = null,
    val questionsJson: String? = null,
    val passScore: Int? = null,
    val isMandatory: Boolean? = null,
    val sortOrder: Int? = null
)
