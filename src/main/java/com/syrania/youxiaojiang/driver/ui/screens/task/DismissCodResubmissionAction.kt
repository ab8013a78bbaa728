/*
 * Closes the COD resubmission dialog by clearing its shared visibility flag and changes nothing
 * else.
 */
package com.syrania.youxiaojiang.driver.ui.screens.task

import androidx.compose.runtime.MutableState

internal class DismissCodResubmissionAction(
    private val showCodResubmission: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCodResubmission.value = false
    }
}
