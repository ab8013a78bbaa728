/*
 * Callback that clears the stored submit response and, only when the captured result r passed,
 * returns to the safety_training destination.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.ExamSubmitResp

// onClick = { resp = null; if (r.passed) nav.popBackStack("safety_training", false) }
internal class ResultPassAction(
    private val r: ExamSubmitResp,
    private val nav: NavController,
    private val resp: MutableState<ExamSubmitResp?>,
) : () -> Unit {
    override operator fun invoke() = Unit.apply {
        resp.value = null
        if (r.passed) {
            // inclusive = false keeps safety_training and removes every entry above it.
            nav.popBackStack("safety_training", inclusive = false)
        }
    }
}
