/*
 * Clears the shared page-active flag when the disposable effect is disposed, so
 * EvidencePageActiveProvider then reports false.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class EvidencePageActiveDisposable(
    private val evidencePageActive: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        evidencePageActive.value = false
    }
}
