package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.ExamSubmitResp

internal class SubmitExamCoroutine(
    private val courseId: Long,
    private val answers: MutableState<List<Int>>,
    private val resp: MutableState<ExamSubmitResp?>,
    private val questions: MutableState<List<ExamQuestion>>,
    private val submitting: MutableState<Boolean>,
) {
    /**
     * Any failure becomes a non-passing result built from the question count. Submitting clears
     * either way.
     */
    suspend operator fun invoke() {
        runCatching {
            NetworkModule.driverP3Api.submitExam(
                courseId,
                mapOf("answers" to answers.value, "watchedSec" to 0)
            )
        }.onSuccess { resp.value = it }.onFailure {
            resp.value = ExamSubmitResp(0, false, 0, questions.value.size, null)
        }
        submitting.value = false
    }
}
