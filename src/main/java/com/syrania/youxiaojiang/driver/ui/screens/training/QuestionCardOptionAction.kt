/*
 * Wraps a selection callback and a fixed option index as a no-argument action.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

class QuestionCardOptionAction(
    private val onSelect: (Int) -> Unit,
    private val idx: Int
) : () -> Unit {
    override operator fun invoke() {
        onSelect.invoke(idx)
    }
}
