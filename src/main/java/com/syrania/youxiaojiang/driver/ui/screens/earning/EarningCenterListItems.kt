package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.data.model.EarningSummary
import com.syrania.youxiaojiang.driver.ui.components.YErrorRetry
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.math.BigDecimal
import java.math.RoundingMode

// Items of EarningCenterListContent. Tab order matches the summary request: 0 today, 1 week, 2 month.
private val EARNING_TABS = listOf("今日", "本周", "本月")

@Composable
internal fun EarningCenterTabRow(tabIdx: MutableState<Int>) {
    TabRow(selectedTabIndex = tabIdx.value, containerColor = Color.White) {
        EARNING_TABS.forEachIndexed { i, label ->
            Tab(
                selected = tabIdx.value == i,
                onClick = remember(i) { TabSelectAction(i, tabIdx) },
                text = { Text(label, maxLines = 1) },
            )
        }
    }
}

@Composable
internal fun ListRetryItem(onRetry: () -> Unit, error: String?) {
    YErrorRetry(message = error.orEmpty(), onRetry = onRetry)
}

@Composable
internal fun ListEntrySummaryItem(tab: Int, summary: EarningSummary?) {
    EarningCard {
        Text(if (tab == 1) "本周汇总" else "本月汇总", color = YxjColor.textSecondary, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("完成 ${summary?.taskCount ?: "—"} 单", color = YxjColor.textPrimary, fontSize = 14.sp)
            Text("有收入 ${summary?.dailyTrend?.count { it.amount.signum() != 0 } ?: "—"} 天", color = YxjColor.textPrimary, fontSize = 14.sp)
        }
    }
}

/** Share of each earning type in the period, largest first. */
@Composable
internal fun BreakdownSection(breakdown: Map<String, BigDecimal>) {
    val total = breakdown.values.fold(BigDecimal.ZERO, BigDecimal::add)
    EarningCard {
        Text("收入构成", fontWeight = FontWeight.Bold, color = YxjColor.textPrimary, fontSize = 14.sp)
        breakdown.entries.sortedByDescending { it.value }.forEach { (type, amount) ->
            val share = if (total.signum() == 0) BigDecimal.ZERO
            else amount.multiply(BigDecimal(100)).divide(total, 1, RoundingMode.HALF_UP)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(typeLabel(type), color = YxjColor.textPrimary, fontSize = 13.sp)
                Text("¥${amount.setScale(2, RoundingMode.HALF_UP)} · $share%", color = YxjColor.textSecondary, fontSize = 13.sp)
            }
        }
    }
}

@Composable
internal fun DetailHeader() {
    Text("收入明细", fontWeight = FontWeight.Bold, color = YxjColor.textPrimary, fontSize = 14.sp,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 8.dp))
}

@Composable
internal fun EarningsPlaceholder(text: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
        Text(text, color = YxjColor.textHint, fontSize = 12.sp)
    }
}

@Composable
internal fun EarningsTip() {
    Text("收入以结算为准；已结算收入可申请提现，审核通过后打款。", color = YxjColor.textHint, fontSize = 11.sp,
        modifier = Modifier.padding(16.dp))
}

@Composable
private fun EarningCard(content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp)) { content() }
    }
}
