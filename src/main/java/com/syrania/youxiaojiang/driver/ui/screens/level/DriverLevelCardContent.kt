/*
 * Builds the level card's column content, showing how far the driver is from the next level on
 * three measures: task count, average rating and completion rate. Each row pairs a
 * current/required label with a progress fraction clamped to 0..1. Each row's hint uses the gap
 * fields sent in LevelMy rather than recomputing them, and a zero, negative or null gap shows the
 * reached mark. Missing next-level figures show as zero in the labels.
 */
package com.syrania.youxiaojiang.driver.ui.screens.level

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.data.model.LevelMy
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

internal fun driverLevelCardContent(my: LevelMy): @Composable ColumnScope.() -> Unit {
    return {
        // Progress divides the current value by the next level's minimum, and a null minimum uses
        // a fallback divisor instead (1 for tasks, 5.0 for rating, 1.0 for completion rate). For
        // example, 30 tasks against a minimum of 50 gives 0.6, and a rating of 4.2 with no minimum
        // gives 0.84.
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start, content = {
            Text(
                "升级到 V${my.nextLevelInfo?.level} ${my.nextLevelInfo?.name} 还差",
                fontWeight = FontWeight.Bold,
                color = YxjColor.textPrimary,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(12.dp))

            val taskGap = my.taskCountToNext ?: 0
            val ratingGap = my.ratingToNext?.toDouble() ?: 0.0
            val completeGap = my.completionRateToNext?.toDouble() ?: 0.0

            ProgressRow(
                "单数",
                "${my.taskCount} / ${my.nextLevelInfo?.minTaskCount ?: 0}",
                progress = (my.taskCount.toFloat() / (my.nextLevelInfo?.minTaskCount ?: 1)).coerceIn(0f, 1f),
                hint = if (taskGap > 0) "还差 $taskGap 单" else "已达标 ✓",
            )
            Spacer(Modifier.height(10.dp))
            ProgressRow(
                "评分",
                String.format("%.1f / %.1f", my.avgRating?.toDouble() ?: 0.0, my.nextLevelInfo?.minAvgRating?.toDouble() ?: 0.0),
                progress = ((my.avgRating?.toDouble() ?: 0.0) / (my.nextLevelInfo?.minAvgRating?.toDouble() ?: 5.0)).toFloat().coerceIn(0f, 1f),
                hint = if (ratingGap > 0) String.format("还差 %.1f 分", ratingGap) else "已达标 ✓",
            )
            Spacer(Modifier.height(10.dp))
            ProgressRow(
                "完单率",
                String.format("%.0f%% / %.0f%%", my.completionRate?.toDouble() ?: 0.0, my.nextLevelInfo?.minCompletionRate?.toDouble() ?: 0.0),
                progress = ((my.completionRate?.toDouble() ?: 0.0) / (my.nextLevelInfo?.minCompletionRate?.toDouble() ?: 1.0)).toFloat().coerceIn(0f, 1f),
                hint = if (completeGap > 0) String.format("还差 %.0f%%", completeGap) else "已达标 ✓",
            )
        })
    }
}
