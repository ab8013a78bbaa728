/*
 * Wraps the evidence-page flag as a function that reads the state's current value on every call.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import androidx.compose.runtime.MutableState

internal class EvidencePageActiveProvider(
    private val evidencePageActive: MutableState<Boolean>
) : () -> Boolean {
    override fun invoke(): Boolean = evidencePageActive.value
}
