/*
 * Exposes the page-active flag as a Boolean callback, reading its current value on each call.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.runtime.MutableState

internal class EvidencePageActiveProvider(
    private val evidencePageActive: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = evidencePageActive.value
}
