/*
 * Callback that always returns the progress value fixed at construction.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

// progress = { progressVal }
internal class ProgressProvider(private val progressVal: Float) : () -> Float {
    override operator fun invoke() = progressVal.apply { Unit }
}
