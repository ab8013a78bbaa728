/*
 * Renders the earnings header card at the top of a lazy list, reading the tab index, loading flag,
 * summary and error from state holders that the caller owns and updates. Each recomposition reads
 * those holders again, so the card moves between loading, error, amount and placeholder text as
 * the caller changes them. Two click targets lead back out: the retry text passes an action built
 * on summaryReloadKey, and the withdraw pill passes one built on the NavController.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.EarningSummary
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Keeps references to the caller's state holders rather than snapshots, so values written
 * elsewhere show up on the next recomposition; the class itself writes none of them.
 */
internal class EarningCenterSummaryItem(
    private val tabIdx: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val summary: MutableState<EarningSummary?>,
    private val summaryError: MutableState<String?>,
    private val summaryReloadKey: MutableIntState,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(YxjColor.gradStart, YxjColor.gradEnd),
                    )
                )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    when (tabIndexOf(tabIdx)) {
                        0 -> "今日收入"
                        1 -> "本周收入"
                        else -> "本月收入"
                    },
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    when {
                        isLoadingOf(loading) && summaryOf(summary) == null -> "读取中…"
                        summaryOf(summary) == null && summaryErrorOf(summaryError) != null -> "暂时无法读取"
                        // The amount is rounded half-up to two places for display, so 12.345 shows
                        // as 12.35 and 8 shows as 8.00.
                        summaryOf(summary) != null -> "¥ ${summaryOf(summary)?.totalAmount?.setScale(2, RoundingMode.HALF_UP)}"
                        else -> "—"
                    },
                    color = Color.White,
                    fontSize = if (summaryOf(summary) == null) 24.sp else 36.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                val taskCount = summaryOf(summary)?.taskCount ?: 0
                // Checking taskCount first keeps BigDecimal.divide from throwing on a zero
                // divisor; otherwise the average is rounded half-up to two places, so 100 over 3
                // orders gives 33.33.
                val avgPrice = if (taskCount > 0) {
                    (summaryOf(summary)?.totalAmount ?: BigDecimal.ZERO)
                        .divide(BigDecimal(taskCount), 2, RoundingMode.HALF_UP)
                } else {
                    BigDecimal.ZERO
                }
                // Unlike the headline, this line checks the error before the summary, so a held
                // summary with an error also set shows the retry prompt instead of the order
                // count.
                if (isLoadingOf(loading) && summaryOf(summary) == null) {
                    Text(
                        "正在读取本周期收入",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 12.sp,
                    )
                } else if (summaryErrorOf(summaryError) != null) {
                    Text(
                        "点此重试",
                        modifier = Modifier.clickable(
                            enabled = !isLoadingOf(loading),
                            onClick = remember { ReloadSummaryAction(summaryReloadKey) },
                        ),
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 12.sp,
                    )
                } else if (summaryOf(summary) != null) {
                    Text(
                        "$taskCount 单 · 平均 ¥$avgPrice/单",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 12.sp,
                    )
                } else {
                    Text(
                        "等待读取",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 12.sp,
                    )
                }
            }

            // 提现按钮
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 14.dp, end = 14.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.25f))
                    .clickable(onClick = WithdrawNavigationAction(nav))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    "提现 →",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

// Plain reads of the holders the header item was built with.
internal fun <T> tabIndexOf(state: MutableState<T>): T = state.value
internal fun <T> isLoadingOf(state: MutableState<T>): T = state.value
internal fun <T> summaryOf(state: MutableState<T>): T = state.value
internal fun <T> summaryErrorOf(state: MutableState<T>): T = state.value
