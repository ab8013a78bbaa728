package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.runtime.MutableState

// Stores the chosen option index for question qIdx
internal class AnswerSelection(private val answers: MutableState<List<Int>>, private val qIdx: Int) : (Int) -> Unit {
    /**
     * Copies the list so the state gets a new instance. qIdx must be within the list's bounds.
     */
    override operator fun invoke(optionIndex: Int) = Unit.apply { answers.value = answers.value.toMutableList().also { it[qIdx] = optionIndex } }
}
