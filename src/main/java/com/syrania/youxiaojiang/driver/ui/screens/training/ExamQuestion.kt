/*
 * Holds one exam question: its prompt text, option strings and answer index.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

/**
 * The default answer of -1 matches no index in options.
 */
internal data class ExamQuestion(
    val q: String,
    val options: List<String>,
    val answer: Int = -1,
)
