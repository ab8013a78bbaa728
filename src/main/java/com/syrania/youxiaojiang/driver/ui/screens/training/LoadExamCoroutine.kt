package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlin.coroutines.cancellation.CancellationException

/**
 * Loads one course's title and questions, resets every answer to unanswered, then clears loading.
 * A failed request keeps the questions as they are and sets loadError.
 */
internal class LoadExamCoroutine(
    private val courseId: Long,
    private val courseTitle: MutableState<String>,
    private val questions: MutableState<List<ExamQuestion>>,
    private val answers: MutableState<List<Int>>,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            val c = NetworkModule.driverP3Api.courses(null).courses.firstOrNull { it.course.id == courseId }
            // Falls back to the plain suffix when the course is missing.
            courseTitle.value = c?.course?.title?.let { "$it · 答题" } ?: "答题"
            val parsed = parseQuestions(c?.course?.questionsJson)
            questions.value = parsed
            answers.value = MutableList(parsed.size) { -1 }
        } catch (e: Throwable) {
            // A cancelled load stops here.
            if (e is CancellationException) throw e
            loadError.value = e.message?.takeIf { it.isNotBlank() } ?: "题库加载失败"
        }
        // Runs after the try/catch, so loading also ends when the request fails.
        loading.value = false
    }
}
