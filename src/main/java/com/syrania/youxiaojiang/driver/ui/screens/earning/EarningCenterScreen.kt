/*
 * Shows a driver's earnings screen: a summary for a today, week or month tab, plus a list of money
 * movements. Each is fetched from NetworkModule.driverP2Api inside its own LaunchedEffect. The
 * screen owns all loading, error, data and reload-key state as remembered MutableState objects and
 * hands those same objects to EarningCenterListContent, so list items read the results and bump
 * the reload keys that restart the effects. Each load takes a token from a LatestRequestGate and
 * writes results, errors and loading flags only while isCurrent(token) holds. EarningRow,
 * TrendBarChart and the small type and status mappers turn the fetched models into cards, a bar
 * chart and labels.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DailyEarningTrend
import com.syrania.youxiaojiang.driver.data.model.DriverEarning
import com.syrania.youxiaojiang.driver.data.model.EarningSummary
import com.syrania.youxiaojiang.driver.ui.components.YErrorRetry
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty
import com.syrania.youxiaojiang.driver.ui.state.LatestRequestGate
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException

/**
 * 收入中心 + 资金流水。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EarningCenterScreen(nav: NavController) {
    // The holders are kept as objects, not only as delegates, because the same instances go to
    // EarningCenterListContent; writing a key there, such as tabIdx or summaryReload, is what
    // restarts the effect below.
    val tabIdxState = remember { mutableStateOf(0) }
    val summaryState = remember { mutableStateOf<EarningSummary?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    // Retry counter: each increment changes an effect key, so the summary effect runs again even
    // when the tab is unchanged, e.g. 0 becomes 1 after one retry tap.
    val summaryReloadKey = remember { mutableIntStateOf(0) }
    val summaryErrorState = remember { mutableStateOf<String?>(null) }
    var tabIdx by tabIdxState
    var summary by summaryState
    var loading by loadingState
    var summaryReload by summaryReloadKey
    var summaryError by summaryErrorState
    // Remembered so the same gate lives across recompositions and every run of the summary effect
    // checks its token against it.
    val summaryGate = remember { LatestRequestGate() }

    // Runs on first composition and again whenever the tab or the retry key changes; Compose
    // cancels the previous run before starting the new one, so a slow earlier request ends up in
    // the cancellation branch below.
    LaunchedEffect(tabIdx, summaryReload) {
        val token = summaryGate.begin()
        loading = true
        // Clearing the old summary first makes the card show "—" placeholders instead of the
        // previous tab's numbers while the new request is in flight or after it fails.
        summary = null
        summaryError = null
        runCatching {
            // Index 0 asks for today and 1 for the week; any other index falls through to the
            // month endpoint.
            when (tabIdx) {
                0 -> NetworkModule.driverP2Api.earningToday()
                1 -> NetworkModule.driverP2Api.earningWeek()
                else -> NetworkModule.driverP2Api.earningMonth()
            }
        }.onSuccess { result ->
            // 旧 Tab 的迟到结果不能回写当前 Tab。
            if (summaryGate.isCurrent(token)) summary = result
        }.onFailure { error ->
            if (error is CancellationException) {
                // runCatching also catches the coroutine's CancellationException; loading is reset
                // here because the rethrow skips the final reset below, and rethrowing lets the
                // cancelled effect finish as cancelled instead of reporting a fetch error.
                if (summaryGate.isCurrent(token)) loading = false
                throw error
            }
            // On an ordinary failure the summary stays null and only the message is set; the retry
            // button bumps summaryReload to try again.
            if (summaryGate.isCurrent(token)) summaryError = "收入数据读取失败，请重试"
        }
        // Reached after success or an ordinary failure; a run that is no longer current leaves
        // loading alone, so it does not hide the spinner of the newer request.
        if (summaryGate.isCurrent(token)) loading = false
    }

    // The flow list has its own state set and its own gate, independent of the summary.
    val earningsState = remember { mutableStateOf<List<DriverEarning>>(emptyList()) }
    val listLoadingState = remember { mutableStateOf(false) }
    val listReloadKey = remember { mutableIntStateOf(0) }
    val listErrorState = remember { mutableStateOf<String?>(null) }
    var earnings by earningsState
    var listLoading by listLoadingState
    var listReload by listReloadKey
    var listError by listErrorState
    val listGate = remember { LatestRequestGate() }
    // Keyed only by the retry counter, so switching tabs does not refetch the flow; it loads once
    // on entry and again on each retry.
    LaunchedEffect(listReload) {
        val token = listGate.begin()
        listLoading = true
        // Unlike the summary, earnings are not cleared before reloading, so the previous rows stay
        // in state until a newer successful result replaces them.
        listError = null
        runCatching { NetworkModule.driverP2Api.earningList() }
            .onSuccess { if (listGate.isCurrent(token)) earnings = it }
            .onFailure { error ->
                if (error is CancellationException) {
                    // Same cancellation handling as the summary: reset the flag if still current,
                    // then rethrow so cancellation propagates.
                    if (listGate.isCurrent(token)) listLoading = false
                    throw error
                }
                if (listGate.isCurrent(token)) listError = "流水读取失败，请重试"
            }
        if (listGate.isCurrent(token)) listLoading = false
    }

    // White top bar with a back arrow that pops this destination; the body is one LazyColumn whose
    // items come from EarningCenterListContent, built over the shared state objects.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("收入中心", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        containerColor = YxjColor.bgPage,
    ) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            content = EarningCenterListContent(
                tabIdxState, loadingState, summaryState, summaryErrorState, summaryReloadKey, nav,
                listLoadingState, listErrorState, earningsState, listReloadKey,
            ),
        )
    }
}

/**
 * The older whole layout of the earning list (summary card, trend chart, flat list). The screen now
 * shows EarningCenterListContent, which adds the breakdown; this stays for reference and compiles.
 */
@Suppress("unused")
private fun LazyListScope.earningCenterWholeItems(
    nav: NavController,
    tabIdxState: MutableState<Int>,
    summaryState: MutableState<EarningSummary?>,
    summaryErrorState: MutableState<String?>,
    summaryReloadKey: MutableIntState,
    listLoadingState: MutableState<Boolean>,
    listErrorState: MutableState<String?>,
    earningsState: MutableState<List<DriverEarning>>,
    listReloadKey: MutableIntState,
) {
    // Adds items in a fixed order: tabs, optional summary error, summary card, wallet and report
    // buttons, trend chart, then the flow section. The writable delegates (tabIdx, summaryReload,
    // listReload) are the ones whose changes restart the screen's effects.
    var tabIdx by tabIdxState
    val summary by summaryState
    val summaryError by summaryErrorState
    var summaryReload by summaryReloadKey
    val listLoading by listLoadingState
    val listError by listErrorState
    val earnings by earningsState
    var listReload by listReloadKey
            // Label order matches the index mapping in the summary effect (0 today, 1 week, 2
            // month); tabs[tabIdx] below indexes this list directly, so tabIdx has to stay within
            // 0..2.
            val tabs = listOf("今日收入", "本周收入", "本月收入")
            // ── 今日/本周/本月 Tab ──
            item {
                // Each tab writes its own index into the shared state, which changes the summary
                // effect's key and starts a new fetch.
                TabRow(selectedTabIndex = tabIdx) {
                    tabs.forEachIndexed { i, label ->
                        Tab(selected = tabIdx == i, onClick = { tabIdx = i },
                            text = {
                                Text(
                                    label,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            })
                    }
                }
            }

            // ── 汇总（大数字）──
            if (summaryError != null) {
                // The error is shown above the card rather than replacing it, so the card still
                // renders, with placeholders, beneath the retry prompt.
                item {
                    YErrorRetry(
                        message = summaryError.orEmpty(),
                        onRetry = { summaryReload++ },
                    )
                }
            }
            item {
                // s is null while loading, after a failure and before the first response; every
                // figure then falls back to "—".
                val s = summary
                Card(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            tabs[tabIdx],
                            color = YxjColor.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Rounded half-up to two places for display, e.g. 12.345 shows as ¥12.35
                        // and 8 as ¥8.00; with no summary it reads ¥—.
                        Text("¥${s?.totalAmount?.setScale(2, RoundingMode.HALF_UP) ?: "—"}",
                            color = YxjColor.hot, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(16.dp))
                        HorizontalDivider()
                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            Text(
                                "完单 ${s?.taskCount ?: "—"} 单",
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                                color = YxjColor.textSecondary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 14.sp,
                            )
                            // avgPerOrder divides the total by the task count to two places, e.g.
                            // 100 over 3 orders gives 33.33; at zero tasks it is null, so this
                            // shows "均单 ¥—" instead of dividing by zero.
                            Text(
                                "均单 ¥${s?.avgPerOrder?.setScale(2, RoundingMode.HALF_UP) ?: "—"}",
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                                color = YxjColor.textSecondary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 14.sp,
                            )
                            // The onlineHours, goodRate and acceptRate getters always return null,
                            // so this figure and the two rates below always print "—".
                            Text(
                                "时长 ${s?.onlineHours?.setScale(1, RoundingMode.HALF_UP) ?: "—"}h",
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                                color = YxjColor.textSecondary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 14.sp,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            Text("好评率 ${s?.goodRate?.setScale(1, RoundingMode.HALF_UP) ?: "—"}%",
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                                color = YxjColor.textSecondary,
                                fontSize = 11.sp)
                            Text("接单率 ${s?.acceptRate?.setScale(1, RoundingMode.HALF_UP) ?: "—"}%",
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                                color = YxjColor.textSecondary,
                                fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(16.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
// ── 余额/提现入口 ──
                            // Both this button and "我的钱包" below open the same withdraw route.
                            FilledTonalButton(
                                onClick = { nav.navigate("withdraw") },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.filledTonalButtonColors(containerColor = YxjColor.primary, contentColor = Color.White)) {
                                Text("去提现",
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }





// ── 聚合入口 ──
            item {
                // Both buttons use weight(1f), so they split the width left after the 12dp spacer
                // equally; "我的钱包" goes to withdraw and "收入报表" to history_order.
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    OutlinedButton(onClick = { nav.navigate("withdraw") },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = YxjColor.primary)) {
                        Text(
                            "我的钱包",
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    OutlinedButton(onClick = { nav.navigate("history_order") },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF3B82F6))) {
                        Text(
                            "收入报表",
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // ── 日收入柱状图 ──
            item {
                Card(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text("收入趋势（近 30 天）", maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis, color = YxjColor.textSecondary, fontSize = 12.sp)
                        Spacer(Modifier.height(12.dp))
                        // Falls back to an empty list when there is no summary, which makes the
                        // chart draw its "暂无数据" placeholder rather than an empty canvas.
                        TrendBarChart(summary?.dailyTrend ?: emptyList())
                    }
                }
            }

            // ── 流水列表 ──
            item {
                Text("资金流水", fontWeight = FontWeight.Bold, color = YxjColor.textPrimary,
                    fontSize = 14.sp, modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 8.dp))
            }
            // Only one branch shows at a time, checked in this order: spinner while loading, then
            // the error with retry, then the empty state, then rows; rows still held in state stay
            // hidden while a reload runs.
            if (listLoading) {
                item { Row(Modifier.fillMaxWidth().padding(32.dp), Arrangement.Center, Alignment.CenterVertically) { CircularProgressIndicator(); Spacer(Modifier.width(8.dp)); Text("加载中…", color = YxjColor.textHint, fontSize = 12.sp) } }
            } else if (listError != null) {
                item {
                    YErrorRetry(
                        message = listError.orEmpty(),
                        onRetry = { listReload++ },
                    )
                }
            } else if (earnings.isEmpty()) {
                item {
                    YxjEmpty(
                        title = "暂无收入流水",
                        hint = "新的结算流水将在这里显示",
                    )
                }
            } else {
                // Rows are keyed by earning id so Compose can keep item state across updates;
                // LazyColumn requires these keys to be unique within the list.
                items(earnings, key = { earning -> earning.id }) { e -> EarningRow(e) }
            }
}

/**
 * Renders one flow entry as a card: an emoji by type, the description or else the type label, a
 * date, a colored status chip, and the signed amount on the right.
 */
@Composable
internal fun EarningRow(e: DriverEarning) {
    Card(Modifier.padding(horizontal = 14.dp, vertical = 4.dp).fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // 类型图标（emoji 占位）
            Box(Modifier.size(36.dp).clip(CircleShape).background(YxjColor.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center) {
                Text(typeIcon(e.type), fontSize = 18.sp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(e.description ?: typeLabel(e.type), color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Prefers the earning date, falls back to the creation time, and shows nothing
                    // when both are null.
                    Text(e.earnDate ?: e.createTime ?: "", color = YxjColor.textHint, fontSize = 10.sp)
                    Spacer(Modifier.width(8.dp))
                    // The chip background is the status color at 12% alpha, so text and background
                    // stay paired for every status, including unknown ones that get textHint.
                    Box(Modifier.clip(RoundedCornerShape(4.dp)).background(statusColor(e.status).copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 1.dp)) {
                        Text(statusLabel(e.status), color = statusColor(e.status), fontSize = 9.sp)
                    }
                }
            }
            // Negative amounts already carry a minus from BigDecimal's string form, so only
            // non-negative ones get a "+": 12.5 shows "+¥12.50", while -3 shows "¥-3.00" in the
            // hot color; zero counts as non-negative and shows "+¥0.00".
            Text(
                text = "${if (e.amount < BigDecimal.ZERO) "" else "+"}¥${e.amount.setScale(2, RoundingMode.HALF_UP)}",
                color = if (e.amount < BigDecimal.ZERO) YxjColor.hot else YxjColor.primary,
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Draws one bar per trend entry on a 100dp canvas, above a zero line for positive days and below
 * it for negative ones. All bars are scaled by the span from the lowest value (at most 0) to the
 * highest (at least 0).
 */
@Composable
private fun TrendBarChart(trend: List<DailyEarningTrend>) {
    if (trend.isEmpty()) {
        Box(Modifier.fillMaxWidth().height(100.dp), Alignment.Center) {
            Text("暂无数据", color = YxjColor.textHint, fontSize = 12.sp)
        }
        return
    }
    val amounts = trend.map { it.amount }
    // Clamping max up to 0 and min down to 0 keeps zero inside the range; e.g. amounts 30, -10, 50
    // give max 50, min -10 and span 60. All-zero data gives a span of 0, which is replaced by 1 so
    // the divisions below never divide by zero.
    val maxAmount = amounts.maxOrNull()?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO
    val minAmount = amounts.minOrNull()?.min(BigDecimal.ZERO) ?: BigDecimal.ZERO
    val amountSpan = maxAmount.subtract(minAmount).takeIf { it.signum() != 0 } ?: BigDecimal.ONE
    // 零线在图高中的位置比例
    val baselineRatio = maxAmount.divide(amountSpan, 8, RoundingMode.HALF_UP).toFloat()
    // The baseline ratio max/span puts the zero line at 50/60 ≈ 0.833 of the height in that
    // example, and at 1 (the bottom edge) when no value is negative. Today's bar is highlighted
    // only when an entry's date text equals this ISO date string exactly.
    val todayDate = java.time.LocalDate.now().toString()
    Canvas(Modifier.fillMaxWidth().height(100.dp)) {
        if (amounts.isEmpty()) return@Canvas
        val w = size.width
        val h = size.height
        // Each slot is w/n wide: 60% bar and 40% gap, with half the gap on each side, so x =
        // i·barW + 0.2·barW. With w = 300 and 3 entries, the bars are 60 wide and start at 20, 120
        // and 220.
        val barW = w / amounts.size
        val gap = barW * 0.4f
        val realBarW = barW * 0.6f
        val baselineY = (baselineRatio * h)
            .coerceIn(0f, h)
        // Heights use at most 85% of the canvas and never less than 2px, so zero days stay
        // visible. In the example with h = 100, baselineY ≈ 83.3; 50 gives a height of ≈ 70.8
        // drawn from y = 12.5 down to the line, and -10 gives ≈ 14.2 drawn down from the line.
        amounts.forEachIndexed { i, amount ->
            val ratio = amount.abs().divide(amountSpan, 8, RoundingMode.HALF_UP).toFloat().coerceIn(0f, 1f)
            val barH = (h * ratio * 0.85f).coerceAtLeast(2f)
            val x = i * (realBarW + gap) + gap / 2
            val dateStr = trend.getOrNull(i)?.date ?: ""
            // Negative days are red whatever their date; otherwise today's bar is green and the
            // rest are grey.
            val color = when {
                amount < BigDecimal.ZERO -> Color(0xFFE05A47)
                dateStr == todayDate -> Color(0xFF00B894)
                else -> Color(0xFFCFD8D2)
            }
            // Positive bars end at the baseline and are pushed down to the top edge if they would
            // overflow it; negative bars start at the baseline, with their height cut at h - y so
            // they stay inside the canvas. With all-zero data the baseline sits at 0, so every bar
            // is a 2px strip along the top.
            val y = if (amount < BigDecimal.ZERO) baselineY else (baselineY - barH).coerceAtLeast(0f)
            drawRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(realBarW, barH.coerceAtMost(h - y)),
            )
        }
    }
}

// The summary carries no such figures; the older whole layout shows "—" for them.
private val EarningSummary.avgPerOrder: BigDecimal?
    get() = if (taskCount > 0) totalAmount.divide(BigDecimal(taskCount), 2, RoundingMode.HALF_UP) else null
private val EarningSummary.onlineHours: BigDecimal? get() = null
private val EarningSummary.goodRate: BigDecimal? get() = null
private val EarningSummary.acceptRate: BigDecimal? get() = null

/**
 * Maps known type codes to an emoji; any other code gets the clipboard fallback.
 */
private fun typeIcon(type: String): String = when (type) { "delivery" -> "📦"; "subsidy" -> "💰"; "withdraw" -> "💸"; "penalty" -> "⚠️"; "tip" -> "💝"; "bonus" -> "🎁"; else -> "📋" }
/**
 * Unknown codes come back as the raw code text, which EarningRow then shows as the title when the
 * description is null.
 */
internal fun typeLabel(type: String): String = when (type) { "delivery" -> "配送费"; "subsidy" -> "补贴"; "withdraw" -> "提现"; "penalty" -> "罚款"; "tip" -> "小费"; "bonus" -> "奖励"; else -> type }
/**
 * Unknown statuses likewise show their raw code.
 */
private fun statusLabel(s: String): String = when (s) { "pending" -> "待结算"; "settled" -> "已结算"; "withdrawn" -> "已提现"; else -> s }
/**
 * Colors pair with statusLabel's cases; anything unrecognized falls to the hint color.
 */
private fun statusColor(s: String): Color = when (s) { "pending" -> YxjColor.warning; "settled" -> YxjColor.primary; "withdrawn" -> YxjColor.textSecondary; else -> YxjColor.textHint }
