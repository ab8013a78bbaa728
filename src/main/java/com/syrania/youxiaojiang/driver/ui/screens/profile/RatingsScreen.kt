/*
 * Shows the driver's rating management screen: on first composition it fetches a ratings summary
 * and the list of individual ratings, then lays out a gradient average-score header, per-star
 * distribution bars, a statistics card, a tag cloud and a card per rating. The screen keeps five
 * pieces of shared state (summary, ratings, reply target and reply text) as MutableState holders,
 * so list-building helpers and action objects read and write the same values that drive
 * recomposition here. Tapping reply on a card sets the reply target, which opens a dialog;
 * submitting hands the state to a send action and then re-runs the same fetch used on entry.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverRating
import com.syrania.youxiaojiang.driver.data.model.RatingsSummary
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.math.BigDecimal
import kotlinx.coroutines.launch

/** 评价管理 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RatingsScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The raw MutableState holders are kept alongside the delegated vars because helpers and
    // action objects take the holders, while this function reads and writes through the delegates;
    // both point at the same state, so either kind of write triggers recomposition.
    val summaryState = remember { mutableStateOf<RatingsSummary?>(null) }
    val ratingsState = remember { mutableStateOf<List<DriverRating>>(emptyList()) }
    val replyTargetState = remember { mutableStateOf<DriverRating?>(null) }
    val replyTextState = remember { mutableStateOf("") }
    var summary by summaryState
    var ratings by ratingsState
    val replyTarget by replyTargetState
    val replyText by replyTextState

    // 拉取汇总和评价列表，失败时回落到空数据
    suspend fun reload() {
        // The two fetches run one after the other, each in its own runCatching, so a failed
        // summary request still lets the ratings list load, and each failure resets only its own
        // value to an empty default.
        runCatching { NetworkModule.driverP2Api.ratingsSummary() }
            .onSuccess { summary = it }.onFailure { summary = RatingsSummary() }
        runCatching { NetworkModule.driverP2Api.ratings() }
            .onSuccess { ratings = it }.onFailure { ratings = emptyList() }
    }

    // Keyed on Unit, the effect starts once when the screen enters composition and is not
    // restarted by recompositions.
    LaunchedEffect(Unit) { scope.launch { reload() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("评价管理", color = YxjColor.primary, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { RatingsNavIcon(nav) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        containerColor = YxjColor.bgPage,
    ) { inner ->
        // 综合评分卡、星级分布、统计、标签和评价列表
        LazyColumn(modifier = Modifier.fillMaxSize().padding(inner)) {
            // All list sections receive the state holders, not snapshots, so anything they change
            // is seen by this screen and its dialog.
            ratingsLazyColumnContent(summaryState, ratingsState, replyTargetState, replyTextState)
        }
    }

    // 回复弹窗
    if (replyTarget != null) {
        // The dialog exists only while a reply target is set; the same clear action is used for
        // tapping outside and for the cancel button.
        AlertDialog(
            onDismissRequest = RatingsClearReplyTargetAction(replyTargetState),
            confirmButton = {
                // On failure the dialog stays open with the typed text kept, so the user can retry.
                // reload() catches its own errors, so a failed refresh never shows the failure toast.
                TextButton(onClick = RatingsSendReplyAction(
                    context, scope, replyTargetState, replyTextState, summaryState, ratingsState,
                ) { _, _ -> reload() }) { Text("提交", color = YxjColor.primary) }
            },
            dismissButton = {
                TextButton(onClick = RatingsClearReplyTargetAction(replyTargetState)) { Text("取消") }
            },
            title = { Text("回复评价") },
            text = {
                Column {
                    // A target with no customer name falls back to the generic customer label, and
                    // the star count shows 0 when the rating is absent.
                    Text(
                        "★ ${replyTarget?.rating ?: 0} · ${replyTarget?.customerName ?: "客户"}",
                        color = YxjColor.textSecondary, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        replyTarget?.comment ?: "",
                        color = YxjColor.textPrimary, fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The field shows the shared reply text, and each keystroke goes through a
                    // listener bound to that same state holder, so the typed text survives
                    // recomposition while the dialog is open.
                    OutlinedTextField(
                        value = replyText, onValueChange = RatingsReplyTextListener(replyTextState),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
                        label = { Text("回复内容") },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = YxjColor.primary,
                            focusedLabelColor = YxjColor.primary,
                        ),
                    )
                }
            },
        )
    }
}

@Composable
internal fun HeroAvg(summary: RatingsSummary?) {
    // Fixed-height header with a horizontal brand gradient; the left column holds the average and
    // the right column the five distribution bars.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(YxjColor.gradStart, YxjColor.gradEnd),
                ),
            )
            .padding(16.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column {
                // A null summary or average shows "0.0"; otherwise it is rounded half-up to one
                // decimal, so 4.65 shows as "4.7" and 4.64 as "4.6".
                Text(
                    (summary?.avgRating ?: BigDecimal.ZERO)
                        .setScale(1, java.math.RoundingMode.HALF_UP).toString(),
                    color = Color.White, fontSize = 56.sp, fontWeight = FontWeight.Bold,
                )
                Row {
                    // Always draws exactly five stars, independent of the average value.
                    repeat(5) { Icon(Icons.Filled.Star, null, modifier = Modifier.size(16.dp), tint = YxjColor.coupon) }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "${summary?.totalRatings ?: 0} 条评价",
                    color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
                )
            }
            Spacer(Modifier.width(20.dp))
            // weight(1f) gives the bars whatever width remains after the score column and the 20dp
            // gap.
            Column(modifier = Modifier.weight(1f)) {
                StarBar(5, summary, Color.White); Spacer(Modifier.height(3.dp))
                StarBar(4, summary, Color.White); Spacer(Modifier.height(3.dp))
                StarBar(3, summary, Color.White); Spacer(Modifier.height(3.dp))
                StarBar(2, summary, Color.White); Spacer(Modifier.height(3.dp))
                StarBar(1, summary, Color.White)
            }
        }
    }
}

/** 星级分布行：星级 + 占比条 */
@Composable
private fun StarBar(level: Int, summary: RatingsSummary?, textColor: Color) {
    // The bar width is this star level's count divided by the total; with no summary or a total of
    // 0 the ratio is 0 and the bar stays empty.
    val total = summary?.totalRatings ?: 0
    // The count comes from the distribution map under keys such as "star4"; if that entry is
    // missing, level 5 falls back to the summary's five-star count and every other level to 0.
    val cnt = summary?.starDist?.get("star$level")?.count ?: if (level == 5) (summary?.fiveStarCount ?: 0) else 0L
    // Example: a total of 20 with 5 four-star ratings gives 0.25, so the inner bar fills a quarter
    // of the track.
    val ratio = if (total > 0) cnt.toDouble() / total else 0.0
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$level★", color = textColor, fontSize = 10.sp, modifier = Modifier.width(22.dp))
        Spacer(Modifier.width(6.dp))
        Box(
            modifier = Modifier
                .height(7.dp).weight(1f).clip(RoundedCornerShape(3.5.dp))
                .background(Color.White.copy(alpha = 0.25f))
        ) {
            // The fill fraction is clamped to 0..1, so a count above the total still draws at most
            // a full bar.
            Box(
                modifier = Modifier.fillMaxHeight().fillMaxWidth(ratio.toFloat().coerceIn(0f, 1f))
                    .clip(RoundedCornerShape(3.5.dp)).background(YxjColor.coupon)
            )
        }
    }
}

@Composable
internal fun StatsRow(summary: RatingsSummary?) {
    // Four cells with equal weight split the card width evenly.
    Card(
        modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp),
    ) {
        Row(
            modifier = Modifier.padding(vertical = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatCell(Modifier.weight(1f), "${summary?.totalRatings ?: 0}", "总评价")
            StatCell(Modifier.weight(1f), "${summary?.fiveStarCount ?: 0}", "五星好评")
            // The rate is rounded half-up to one decimal and "%" is appended as-is with no
            // scaling, so a value of 83.333 shows as "83.3%".
            StatCell(
                Modifier.weight(1f),
                (summary?.fiveStarRate ?: BigDecimal.ZERO).setScale(1, java.math.RoundingMode.HALF_UP).toString() + "%",
                "五星占比",
            )
            StatCell(
                Modifier.weight(1f),
                (summary?.completionRate ?: BigDecimal.ZERO).setScale(1, java.math.RoundingMode.HALF_UP).toString() + "%",
                "完单率",
            )
        }
    }
}

@Composable
private fun StatCell(modifier: Modifier, value: String, label: String) {
    // The value and its label are centred in the width the caller's weighted modifier gives the
    // cell.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = YxjColor.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(3.dp))
        Text(label, color = YxjColor.textSecondary, fontSize = 10.sp)
    }
}

@Composable
internal fun TagsCloud(tags: Map<String, Int>) {
    Card(
        modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("客户标签", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the first ten entries, in the map's own iteration order, become chips,
                // shown as "name (count)"; the row scrolls sideways if they overflow.
                tags.entries.take(10).forEach { (k, v) ->
                    Box(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(YxjColor.primary.copy(alpha = 0.1f))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        Text(
                            "$k ($v)", color = YxjColor.primary, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun RatingCard(rating: DriverRating, onReplyClick: () -> Unit) {
    Card(
        modifier = Modifier
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    rating.customerName ?: "匿名客户",
                    color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(8.dp))
                // The star count is clamped to 0..5, so a rating of 7 draws five stars and a
                // negative one draws none.
                repeat(rating.rating.coerceIn(0, 5)) {
                    Icon(Icons.Filled.Star, null, modifier = Modifier.size(13.dp), tint = YxjColor.coupon)
                }
                // The weighted spacer pushes the time text to the right edge of the header row.
                Spacer(Modifier.weight(1f))
                // Keeps at most the first 16 characters of the creation time; shorter strings are
                // shown whole and null shows nothing.
                Text(
                    rating.createTime?.take(16) ?: "",
                    color = YxjColor.textHint, fontSize = 10.sp,
                )
            }

            // 标签（用 , ; 、 任一分隔）
            val tagsList = (rating.tags ?: "")
                .split(",", ";", "、").filter { it.isNotBlank() }
            // "a,b;c、d" yields four tags; empty or blank pieces such as those from "a,,b" are
            // dropped, surrounding spaces are trimmed only when drawn, and at most eight chips are
            // shown.
            if (tagsList.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                ) {
                    tagsList.take(8).forEach {
                        Box(
                            modifier = Modifier
                                .padding(end = 6.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(YxjColor.bgPaperWarm)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) { Text(it.trim(), color = YxjColor.primary, fontSize = 10.sp) }
                    }
                }
            }

            // 评价内容
            if (!rating.comment.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                // Shown only when the comment has visible text; the null-or-blank check lets the
                // nullable comment be passed straight to Text.
                Text(rating.comment, color = YxjColor.textPrimary, fontSize = 13.sp)
            }

            // 已有回复 - 米色背景块
            if (rating.hasReply == true && !rating.reply.isNullOrBlank()) {
                // The reply block needs both hasReply to be exactly true and a non-blank reply; a
                // null hasReply, or true with a blank reply, falls through to the reply link
                // instead.
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(YxjColor.bgPaperWarm)
                        .padding(10.dp),
                ) {
                    Column {
                        Text(
                            "司机回复:", color = YxjColor.primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(rating.reply, color = YxjColor.textPrimary, fontSize = 12.sp)
                    }
                }
            } else {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // The weighted spacer right-aligns the reply link; tapping it calls the
                    // caller's callback, which the screen uses to choose the dialog's target.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "回复 →",
                        color = YxjColor.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clickable(onClick = onReplyClick)
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                    )
                }
            }
        }
    }
}
