/*
 * Draws a month switcher row with a back chevron, a calendar icon beside the selected year and
 * month, and a forward chevron. Both arrows write straight into ymState, which the caller owns and
 * reads to choose the month shown. The now value caps forward steps, so this control never moves
 * the selection past it. Stepping back has no lower limit.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.time.YearMonth

/** 月份切换条：上一月 / 当前年月 / 下一月（当月为上界）。 */
@Composable
internal fun ColumnScope.HistoryMonthNav(
    now: YearMonth,
    ymState: MutableState<YearMonth>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // minusMonths rolls over the year boundary. For example, 2024-01 becomes 2023-12.
        IconButton(
            onClick = { ymState.value = ymState.value.minusMonths(1) },
        ) {
            androidx.compose.material3.Icon(
                Icons.Filled.ChevronLeft,
                contentDescription = "上一月",
                tint = YxjColor.primary,
            )
        }
        // This spacer and the matching one after the label share the leftover width equally. That
        // centres the icon and text between the two arrow buttons.
        Spacer(Modifier.weight(1f))
        Icon(
            Icons.Filled.CalendarMonth,
            contentDescription = null,
            tint = YxjColor.primary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        // The month is zero-padded to two digits, so March 2024 reads as 2024 年 03 月.
        Text(
            "${ymState.value.year} 年 ${ymState.value.monthValue.toString().padStart(2, '0')} 月",
            color = YxjColor.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.weight(1f))
        // The click guard repeats the enabled check, so a click landing once ymState already
        // equals now leaves it unchanged.
        IconButton(
            onClick = {
                if (ymState.value < now) ymState.value = ymState.value.plusMonths(1)
            },
            enabled = ymState.value < now,
        ) {
            androidx.compose.material3.Icon(
                Icons.Filled.ChevronRight,
                contentDescription = "下一月",
                tint = if (ymState.value < now) YxjColor.primary else YxjColor.textHint,
            )
        }
    }
}
