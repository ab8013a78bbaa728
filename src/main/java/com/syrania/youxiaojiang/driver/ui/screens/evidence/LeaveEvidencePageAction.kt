package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * Closes the leave confirmation and then pops the navigation back stack, so the evidence page is
 * left in one callback.
 */
internal class LeaveEvidencePageAction(
    private val nav: NavController,
    private val confirmLeave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
        nav.popBackStack()
    }
}
