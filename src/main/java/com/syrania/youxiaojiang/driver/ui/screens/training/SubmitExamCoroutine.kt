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
     * A failed request shows no result, so it is never mistaken for a failed exam. Submitting
     * clears either way, so the button works again.
     */
    suspend operator fun invoke() {
        runCatching {
            NetworkModule.driverP3Api.submitExam(
                courseId,
                mapOf("answers" to answers.value, "watchedSec" to 0)
            )
        }.onSuccess { resp.value = it }
        submitting.value = false
    }
}
