/*
 * Renders the shared course title as bold text on one line.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Title of the exam screen's top bar
internal class ExamTitleText(private val courseTitle: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Reading courseTitle.value during composition makes a new title recompose this Text, and
        // maxLines = 1 keeps long titles to a single line.
        Text(courseTitle.value, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
