/*
 * Starts an exam submission only when none is running and every question is answered, then hands
 * the request to SubmitExamCoroutine in the given scope.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.ExamSubmitResp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// onClick = { if (!submitting && answered == questions.size) { submitting = true;
// scope.launch { ... } } }
internal class SubmitAction(
    private val answered: Int,
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val questions: MutableState<List<ExamQuestion>>,
    private val courseId: Long,
    private val answers: MutableState<List<Int>>,
    private val resp: MutableState<ExamSubmitResp?>,
) : () -> Unit {
    override operator fun invoke() {
        // answered is fixed at construction, so with 9 of 10 answered this returns.
        if (submitting.value || answered != questions.value.size) return
        // Set before launching so a second tap returns early.
        submitting.value = true
        scope.launch {
            SubmitExamCoroutine(courseId, answers, resp, questions, submitting).invoke()
        }
    }
}
