/*
 * Shows the driver's level page: a hero banner with the current level and stats, an optional card
 * for progress toward the next level, the full list of levels, and a button that asks the server
 * whether the driver can move up a level. DriverLevelScreen keeps all state in remembered Compose
 * state and loads it through loadLevels, passing setter lambdas instead of letting it touch the
 * state itself. The upgrade check stores its response in upgradeResp, and a non-null value is what
 * shows the result dialog. HeroStat, ProgressRow and LevelRow are stateless pieces that only draw
 * the values passed to them.
 */
package com.syrania.youxiaojiang.driver.ui.screens.level

import android.widget.Toast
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import com.syrania.youxiaojiang.driver.data.model.CheckUpgradeResp
import com.syrania.youxiaojiang.driver.data.model.DriverLevel
import com.syrania.youxiaojiang.driver.data.model.LevelMy
import com.syrania.youxiaojiang.driver.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.driver.ui.components.YxjSectionTitle
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverLevelScreen(nav: NavController) {
    // Coroutines launched here are cancelled when the screen leaves composition, so a slow load or
    // upgrade check cannot write state after the screen is gone.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    /** 我的等级 — 当前等级、数据、升级进度 */
    var myLevel by remember { mutableStateOf<LevelMy?>(null) }

    /** 全部等级 — 用于渲染等级路径列表 */
    var allLevels by remember { mutableStateOf<List<DriverLevel>>(emptyList()) }

    /** 加载中 — 首次拉数据时展示加载圈 */
    var loading by remember { mutableStateOf(true) }

    /** 检测升级的提交状态 */
    var upgrading by remember { mutableStateOf(false) }

    /** 检测结果 — 弹 Dialog 显示升级/未达标信息 */
    var upgradeResp by remember { mutableStateOf<CheckUpgradeResp?>(null) }

    // The Unit key makes this run once on first composition, not on every recomposition. The load
    // itself is launched in the remembered scope rather than in the effect's own scope.
    LaunchedEffect(Unit) {
        // loadLevels only receives setters, so the same loader can refresh a subset of the state.
        // The upgrade button below reuses it with a no-op for allLevels.
        scope.launch { loadLevels({ myLevel = it }, { allLevels = it }, { loading = it }) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = levelTitleText,
                navigationIcon = driverLevelBackIcon(nav),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        containerColor = YxjColor.bgPage,
    ) { padding ->
        if (loading) {
            // Shown until loadLevels sets loading to false. The flag starts as true, so nothing
            // else is drawn before the first load finishes.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = YxjColor.primary)
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState()),
            ) {

                /* ================= Hero ================= */
                Box(
                    Modifier.fillMaxWidth().height(200.dp).background(
                        Brush.verticalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd))
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Filled.EmojiEvents, null,
                            Modifier.size(40.dp),
                            tint = Color.White,
                        )
                        Spacer(Modifier.height(6.dp))
                        // If myLevel is null, or its fields are null, the banner falls back to "V1
                        // 新手司机" instead of showing blanks.
                        Text(
                            "V${myLevel?.currentLevel ?: 1} ${myLevel?.currentLevelInfo?.name ?: "新手司机"}",
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            myLevel?.currentLevelInfo?.description ?: "继续完成配送任务，查看等级进度",
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(14.dp))
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            HeroStat("${myLevel?.taskCount ?: 0}", "累计单数")
                            // Null ratings display as "0.0". Otherwise the value is rounded to one
                            // decimal place, so an avgRating of 4.86 shows "4.9".
                            HeroStat(
                                String.format("%.1f", (myLevel?.avgRating ?: java.math.BigDecimal.ZERO).toDouble()),
                                "平均评分",
                            )
                            // The rate is printed as it is, with a literal percent sign appended
                            // and no scaling. A completionRate of 97.6 shows "98%".
                            HeroStat(
                                String.format("%.0f%%", (myLevel?.completionRate ?: java.math.BigDecimal.ZERO).toDouble()),
                                "完单率",
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                /* ================= 下一等级进度卡（仅当有下一等级时显示） ================= */
                if (myLevel?.nextLevelInfo != null) {
                    // myLevel is a delegated var and cannot be smart-cast, so the null check above
                    // does not carry over and !! is needed. The content lambda comes from
                    // driverLevelCardContent.
                    Card(
                        Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(2.dp),
                        content = driverLevelCardContent(myLevel!!),
                    )
                    Spacer(Modifier.height(12.dp))
                }

                /* ================= 等级路径 ================= */
                YxjSectionTitle("升级路径", "全部 ${allLevels.size} 档")
                Card(
                    Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(2.dp),
                ) {
                    Column {
                        // Each level row is marked as current when its level equals currentLevel,
                        // or 1 when myLevel is null. Before any level data exists, the V1 row is
                        // the one highlighted.
                        allLevels.forEachIndexed { idx, l ->
                            LevelRow(
                                l,
                                isCurrent = l.level == (myLevel?.currentLevel ?: 1),
                            )
                            // Dividers go only between rows, not after the last one. With three
                            // levels, only indexes 0 and 1 get a divider.
                            if (idx < allLevels.lastIndex) {
                                Divider(color = YxjColor.divider)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                YxjGradientButton(
                    text = if (upgrading) "检测中..." else "检测升级",
                    onClick = {
                        scope.launch {
                            // Setting this first disables the button and changes its label before
                            // the network call starts, so repeated taps cannot fire overlapping
                            // checks.
                            upgrading = true
                            try {
                                // runCatching also catches CancellationException. The failure
                                // branch therefore has to filter it out so that leaving the screen
                                // does not show a toast.
                                runCatching { NetworkModule.driverP3Api.checkUpgrade() }.onSuccess {
                                    // A non-null response opens the result dialog whether or not
                                    // the driver was upgraded.
                                    upgradeResp = it
                                    // 升级成功 → 重新拉当前等级以刷新 UI
                                    if (it.upgraded) loadLevels({ myLevel = it }, {}, { upgrading = it })
                                }.onFailure {
                                    // Errors without a message fall back to the generic "升级检测失败"
                                    // text.
                                    if (it !is CancellationException) Toast.makeText(context, it.message ?: "升级检测失败", Toast.LENGTH_SHORT).show()
                                }
                            } finally {
                                // Runs after success, after failure and after the optional reload
                                // inside onSuccess. It always re-enables the button, even if that
                                // reload already turned the flag off.
                                upgrading = false
                            }
                        }
                    },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    enabled = !upgrading,
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // 检测结果 Dialog
    upgradeResp?.let { resp ->
        AlertDialog(
            onDismissRequest = { upgradeResp = null },
            confirmButton = { TextButton(onClick = { upgradeResp = null }, content = upgradeOkButtonText) },
            title = {
                Text(if (resp.upgraded) "🎉 等级提升" else "未满足升级条件",
                    color = if (resp.upgraded) YxjColor.success else YxjColor.textPrimary,
                    fontWeight = FontWeight.Bold)
            },
            text = {
                Text(if (resp.upgraded) "恭喜! 已升至 V${resp.newLevel}\n${resp.message}" else resp.message)
            },
        )
    }
}

/* ============================================================ */
/* Hero 统计 + 进度行 + 等级行 */
/* ============================================================ */

@Composable
private fun HeroStat(value: String, label: String) {
    // Stacks the large value above its smaller, slightly transparent label. It is used for the
    // three stats in the hero row.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp)
    }
}

/**
 * Draws a label and value on one line, a thin progress bar below them, and then a hint line. The
 * progress value goes straight to LinearProgressIndicator, which expects a fraction from 0 to 1,
 * so 0.75 fills three quarters of the bar.
 */
@Composable
internal fun ProgressRow(label: String, value: String, progress: Float, hint: String) {
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = YxjColor.textSecondary, fontSize = 12.sp)
            // The weighted spacer pushes the value to the right edge whatever the label's length.
            Spacer(Modifier.weight(1f))
            Text(value, color = YxjColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(4.dp))
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = YxjColor.primary,
            trackColor = YxjColor.divider,
        )
        Spacer(Modifier.height(2.dp))
        // A hint that ends with "✓", such as one for a threshold already met, is coloured as
        // success. Any other hint gets the muted hint colour.
        Text(hint, color = if (hint.endsWith("✓")) YxjColor.success else YxjColor.textHint, fontSize = 11.sp)
    }
}

@Composable
private fun LevelRow(lv: DriverLevel, isCurrent: Boolean) {
    // The outer padding is applied before the background, so the current row's tint sits inside
    // the row's margins. The extra 8.dp of padding then insets the content within the tint.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .let { m ->
                if (isCurrent) {
                    m.background(YxjColor.primaryLight.copy(alpha = 0.2f), RoundedCornerShape(8.dp)).padding(8.dp)
                } else {
                    m
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circular badge uses the primary colour with white text for the current level, and
        // the divider colour with secondary text for every other level.
        Box(
            Modifier.size(40.dp).clip(CircleShape)
                .background(if (isCurrent) YxjColor.primary else YxjColor.divider),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "V${lv.level}",
                color = if (isCurrent) Color.White else YxjColor.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(lv.name, color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The small "当前" tag appears only on the current level's row, after a 6.dp gap
                // from the name.
                if (isCurrent) {
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier.clip(RoundedCornerShape(4.dp))
                            .background(YxjColor.primary)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    ) { Text("当前", color = Color.White, fontSize = 9.sp) }
                }
            }
            Spacer(Modifier.height(2.dp))
            // A missing description is shown as a dash so that every row keeps the same height.
            Text(lv.description ?: "—", color = YxjColor.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.height(2.dp))
            // Any missing threshold is shown as zero. A level with minTaskCount 100, minAvgRating
            // 4.86 and minCompletionRate 95 reads "门槛: 100 单 · 4.9 分 · 95% 完单".
            Text(
                "门槛: ${lv.minTaskCount ?: 0} 单 · " +
                "${String.format("%.1f", (lv.minAvgRating ?: java.math.BigDecimal.ZERO).toDouble())} 分 · " +
                "${String.format("%.0f", (lv.minCompletionRate ?: java.math.BigDecimal.ZERO).toDouble())}% 完单",
                color = YxjColor.textHint,
                fontSize = 10.sp,
            )
        }
    }
}
