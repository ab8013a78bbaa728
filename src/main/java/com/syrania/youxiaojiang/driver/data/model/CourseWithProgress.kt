/*
 * Pairs a training course with optional progress, which defaults to null.
 */
package com.syrania.youxiaojiang.driver.data.model

data class CourseWithProgress(
    val course: TrainingCourse,
    val myProgress: TrainingProgress? = null,
)
