/*
 * Shows the driver's safety training course list. The list can be filtered by category, and each
 * course opens its detail screen. A local load routine fetches the course list for one category,
 * or for all when the category is null, and stores the response in Compose state. The tab row and
 * the card list both read that stored response. Each course is drawn by CourseCard, which turns
 * the course's progress status into a badge label, a colour and an icon, and shows the last exam
 * score when there is one.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.CourseListResp
import com.syrania.youxiaojiang.driver.data.model.CourseWithProgress
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty
import com.syrania.youxiaojiang.driver.ui.navigation.Screen
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 培训课程列表
 *
 * 卡片显示：标题 / 分类 / 时长 / 状态徽章(未开始/学习中/未通过/已通过) / 考试分数
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SafetyTrainingScreen(nav: NavController) {
    // The scope is tied to this composition, so a fetch still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Holds the last successful response; both the category tabs and the course list are drawn
    // from it, and it stays null until a fetch succeeds.
    val data = remember { mutableStateOf<CourseListResp?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Set together with each load call, so the highlighted tab matches the category last
    // requested.
    val selectedCategory = remember { mutableStateOf<String?>(null) }  // null = 全部

    // The Unit key runs this only on first composition, loading all categories; later loads come
    // only from tab clicks.
    LaunchedEffect(Unit) { loadCourses(scope, loading, data, null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSafetyTrainingScreenKt.titleText,
                navigationIcon = {
                    IconButton(onClick = NavBackAction(nav), content = ComposableSingletonsSafetyTrainingScreenKt.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = YxjColor.bgPage
    ) { p ->
        Column(Modifier.fillMaxSize().padding(p)) {
            // 分类 tabs
            val categories = data.value?.categories.orEmpty()
            // Before the first successful load, or when the response lists no categories, the tab
            // row is left out entirely.
            if (categories.isNotEmpty()) {
                // The "all" label is put at index 0, so tab i maps to categories[i - 1].
                val labels = listOf("全部") + categories
                // A selection that is no longer in the list gives indexOf -1, which is clamped to
                // the "all" tab. Example: labels [全部, A, B] with "B" selected gives index 2; with
                // "C" selected it gives 0.
                val selIdx = labels.indexOf(selectedCategory.value ?: "全部").coerceAtLeast(0)
                // selIdx always lies within labels, and there is one tab position per label, so
                // positions[selIdx] in the indicator stays in range.
                ScrollableTabRow(
                    selectedTabIndex = selIdx,
                    containerColor = Color.White,
                    contentColor = YxjColor.primary,
                    edgePadding = 12.dp,
                    indicator = { positions -> SelectedTabIndicator(selIdx, positions) }
                ) {
                    // Index 0 maps back to a null category, so the "all" choice is stored and
                    // requested as null, not as its label text.
                    TabRowContent(labels, selIdx, selectedCategory, scope, loading, data)
                }
            }

            // While loading, the spinner replaces both the list and the empty state; the tabs
            // above stay visible.
            if (loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = YxjColor.primary)
                }
            } else {
                // When data is null, for example after a failed first load, the list is empty and
                // the empty state is shown instead.
                val courses = data.value?.courses.orEmpty()
                if (courses.isEmpty()) {
                    Box(Modifier.fillMaxSize()) {
                        YxjEmpty("暂无培训课程", "该分类下还没有上架课程", "\uD83D\uDEE1\uFE0F")
                    }
                } else {
                    // Each card opens the detail screen by course id.
                    LazyColumn(
                        contentPadding = PaddingValues(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        content = CourseListContent(courses, nav),
                    )
                }
            }
        }
    }
}

// Marks loading first so the spinner replaces the list at once; the response arrives later on the
// coroutine.
internal fun loadCourses(scope: CoroutineScope, loading: MutableState<Boolean>, data: MutableState<CourseListResp?>, category: String?) {
    loading.value = true
    scope.launch {
        // A failed call leaves data untouched, so the previous response, or null on the first
        // attempt, stays shown.
        runCatching { NetworkModule.driverP3Api.courses(category) }
            .onSuccess { data.value = it }
        // Runs after runCatching whether the call succeeded or failed, so the spinner never stays
        // up after an error.
        loading.value = false
    }
}

/**
 * A status missing from the known values, or a null progress, falls to the "未开始" badge in the
 * neutral secondary colour.
 */
@Composable
internal fun CourseCard(c: CourseWithProgress, onClick: () -> Unit) {
    val course = c.course
    val prog = c.myProgress

    // 状态徽章文案 + 颜色
    val (statusText, statusColor) = when (prog?.status) {
        "passed"       -> "已通过" to YxjColor.success
        "failed"       -> "未通过" to YxjColor.hot
        "in_progress"  -> "学习中" to YxjColor.info
        else           -> "未开始" to YxjColor.textSecondary
    }

    Card(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(14.dp)) {
            // 顶部：图标 + 标题 + 必修徽章
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 课程状态图标
                Box(
                    Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(YxjColor.primaryLight.copy(alpha = 0.30f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Icon priority is passed, then mandatory, then the play icon, so a passed
                    // mandatory course shows the verified mark. isMandatory is compared with true,
                    // so a null value counts as not mandatory.
                    Icon(
                        if (prog?.status == "passed") Icons.Filled.Verified
                        else if (course.isMandatory == true) Icons.Filled.Lock
                        else Icons.Filled.PlayArrow,
                        null,
                        Modifier.size(24.dp),
                        tint = YxjColor.primary
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The weight lets this column take the width left after the 46dp icon box and the
                // spacer, which keeps long text inside the card.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weighting the title inside the row leaves room for the mandatory badge,
                        // so a long title is cut off with an ellipsis and never pushes the badge
                        // out.
                        Text(
                            course.title,
                            color = YxjColor.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        if (course.isMandatory == true) {
                            Spacer(Modifier.width(6.dp))
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(YxjColor.hot)
                                    .padding(horizontal = 5.dp, vertical = 1.dp)
                            ) {
                                Text("必修", color = Color.White, fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // A null description shows a dash, so the card keeps the same layout either
                    // way.
                    Text(
                        course.description ?: "—",
                        color = YxjColor.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "\uD83D\uDCC2 ${course.category}",
                    color = YxjColor.textHint, fontSize = 11.sp
                )
                Spacer(Modifier.width(10.dp))
                // When durationSec is null the duration text is left out; otherwise seconds are
                // divided by 60 and shown as minutes.
                course.durationSec?.let {
                    Text(
                        "⏱ ${it / 60} 分钟",
                        color = YxjColor.textHint, fontSize = 11.sp
                    )
                }
                // This weighted spacer takes up the free width, pushing the status badge to the
                // right edge of the row.
                Spacer(Modifier.weight(1f))
                // 状态徽章
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(statusColor.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        statusText,
                        color = statusColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // 考试分数（如有）
            if (prog?.examScore != null) {
                // The score line appears only when a score exists; a null attempt count is shown
                // as 0. The smart cast on prog holds because it is a local val.
                Spacer(Modifier.height(6.dp))
                Text(
                    "上次得分: ${prog.examScore} 分 · 尝试 ${prog.examAttempts ?: 0} 次",
                    color = YxjColor.textSecondary,
                    fontSize = 11.sp
                )
            }
        }
    }
}
