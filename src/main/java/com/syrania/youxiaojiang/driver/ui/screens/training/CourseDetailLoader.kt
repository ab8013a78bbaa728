/*
 * Fetches every course from the network API and keeps the one whose id equals courseId. It reports
 * the course, the error text and the loading flag through the caller's states.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.TrainingCourse

internal suspend fun loadCourseDetail(
    loadError: MutableState<String?>,
    courseId: Long,
    course: MutableState<TrainingCourse?>,
    loading: MutableState<Boolean>,
) {
    loadError.value = null
    runCatching { NetworkModule.driverP3Api.courses(null) }
        .onSuccess { resp ->
            val p = resp.courses.firstOrNull { it.course.id == courseId }
            // An unknown id leaves course null without setting an error.
            course.value = p?.course
        }
        .onFailure { e ->
            course.value = null
            loadError.value = e.message?.takeIf { it.isNotBlank() } ?: "课程加载失败"
        }
    // Reached after both success and failure, so loading always ends.
    loading.value = false
}
