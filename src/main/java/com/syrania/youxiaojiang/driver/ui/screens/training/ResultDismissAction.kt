/*
 * Callback that clears the stored submit response, then pops one destination off the back stack.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.ExamSubmitResp

// onClick = { resp = null; nav.popBackStack() }
internal class ResultDismissAction(
    private val nav: NavController,
    private val resp: MutableState<ExamSubmitResp?>,
) : () -> Unit {
    override operator fun invoke() = Unit.apply {
        resp.value = null
        // Pops only the top entry, unlike ResultPassAction.
        nav.popBackStack()
    }
}
