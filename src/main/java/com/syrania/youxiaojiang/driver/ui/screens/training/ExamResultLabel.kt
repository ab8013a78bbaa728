/*
 * Shows a row's bold, primary-colored action text after an exam is submitted.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.syrania.youxiaojiang.driver.data.model.ExamSubmitResp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

class ExamResultLabel(private val resp: ExamSubmitResp) {
    @Composable
    fun RowScope.Label() {
        // A passed result offers a return to the course; any other result offers answering again.
        Text(text = if (resp.passed) "返回课程" else "重新答题", color = YxjColor.primary, fontWeight = FontWeight.Bold)
    }
}
