/*
 * Turns a selection callback and a fixed option index into a no-argument action that reports that
 * index.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

class QuestionCardOptionRadioAction(
    private val onSelect: (Int) -> Unit,
    private val idx: Int
) : () -> Unit {
    override operator fun invoke() {
        onSelect.invoke(idx)
    }
}
