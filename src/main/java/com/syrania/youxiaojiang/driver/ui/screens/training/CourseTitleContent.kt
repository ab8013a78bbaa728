/*
 * Renders the course title from the shared state as a bold, single-line heading. Reading value
 * here makes it recompose once the loader sets the course.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.data.model.TrainingCourse

internal class CourseTitleContent(private val course: MutableState<TrainingCourse?>) {
    @Composable
    operator fun invoke() {
        Text(
            course.value?.title ?: "课程详情",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
