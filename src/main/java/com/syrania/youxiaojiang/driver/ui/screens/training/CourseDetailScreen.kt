/*
 * Shows the detail page of one training course and lets the driver start its exam. On first
 * composition, or when courseId changes, loadCourseDetail is handed three state holders (course,
 * loading flag, error text), and the Scaffold body picks one of three views from them. The video
 * banner can be tapped only when the course's URL passes isSafeTrainingVideoUrl. The bottom button
 * goes through onStart, which shows a busy label, calls startCourse on the network API and then
 * navigates to the exam route whatever that call returned.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.TrainingCourse
import com.syrania.youxiaojiang.driver.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseDetailScreen(
    nav: NavController,
    courseId: Long
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // course, isLoading and loadError are kept as MutableState objects, not delegated properties,
    // because loadCourseDetail receives the holders themselves and writes results into them.
    val course = remember { mutableStateOf<TrainingCourse?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // isStarting is a delegated var because it only leaves this function through the setStarting
    // lambda given to onStart, which assigns it.
    var isStarting by remember { mutableStateOf(false) }

    // The effect is keyed on courseId, so a different id starts a new load and cancels the old one.
    LaunchedEffect(courseId) {
        loadCourseDetail(loadError = loadError, courseId = courseId, course = course, loading = isLoading)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { CourseTitleContent(course)() },
                navigationIcon = { CourseBackButtonContent(nav)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = YxjColor.bgPage
    ) { p ->
        when {
            // Branch order matters: the spinner wins while isLoading is true, so a course that is
            // still null during the load shows progress rather than the error view. Once loading
            // ends, a null course shows loadError, or the fixed not-found text when no error was
            // set.
            isLoading.value -> Box(Modifier.fillMaxSize().padding(p), Alignment.Center) { CircularProgressIndicator(color = YxjColor.primary) }
            course.value == null -> Box(Modifier.fillMaxSize().padding(p), Alignment.Center) { Text(loadError.value ?: "课程不存在或已下架", color = YxjColor.textHint) }
            else -> {
                // The null case is handled by the branch above. A state's value cannot be
                // smart-cast, so the non-null assertion is required here.
                val c = course.value!!
                Column(Modifier.fillMaxSize().padding(p)) {
                    // weight(1f) gives the scrolling column all height left over after the button,
                    // so the button stays pinned at the bottom while long course text scrolls
                    // above it.
                    Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        // 视频区域：链接安全时点击用外部应用播放
                        val safeVideoUrl = c.videoUrl
                            ?.trim()
                            ?.takeIf(::isSafeTrainingVideoUrl)
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(180.dp)
                                .background(Brush.verticalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
                                .clickable(enabled = safeVideoUrl != null, onClick = OpenVideoAction(context, safeVideoUrl)),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Filled.PlayCircle, null, Modifier.size(56.dp), tint = Color.White)
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    if (safeVideoUrl != null) {
                                        "点击播放视频"
                                    } else {
                                        // This checks the untrimmed original, so a null or
                                        // whitespace-only videoUrl counts as a text course. Any
                                        // other value that failed the check shows the
                                        // unavailable-link label.
                                        if (c.videoUrl.isNullOrBlank()) {
                                            "图文课程"
                                        } else {
                                            "视频链接不可用"
                                        }
                                    },
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                // Integer division splits the seconds, so 125 shows as 2 min 5 s.
                                // A null duration hides both the spacer and the line.
                                c.durationSec?.let {
                                    Spacer(Modifier.height(4.dp))
                                    Text("时长: ${it / 60} 分 ${it % 60} 秒", color = Color.White.copy(0.85f), fontSize = 11.sp)
                                }
                            }
                        }

                        Spacer(Modifier.height(14.dp))

                        Card(
                            modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            CourseHeader(c)
                        }

                        Spacer(Modifier.height(12.dp))

                        // A null or blank contentText leaves out the whole second card, so
                        // CourseContentText is only composed when there is text to show.
                        c.contentText?.takeIf { it.isNotBlank() }?.let {
                            Card(
                                modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                            ) {
                                CourseContentText(c)
                            }
                        }

                        Spacer(Modifier.height(24.dp))
                    }

                    // 底部「开始答题」
                    YxjGradientButton(
                        text = if (isStarting) "准备中..." else "开始答题",
                        onClick = {
                            onStart(
                                scope = scope,
                                setStarting = { isStarting = it },
                                nav = nav,
                                courseId = courseId
                            )
                        },
                        enabled = !isStarting,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                    )
                }
            }
        }
    }
}

private fun isSafeTrainingVideoUrl(value: String): Boolean = runCatching {
    val uri = Uri.parse(value)
    uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
}.getOrDefault(false)

/**
 * FLAG_ACTIVITY_NEW_TASK allows the view intent to be started from a Context that is not an
 * Activity. If startActivity throws, for example when no app can handle the URI, a long toast is
 * shown instead of the exception propagating.
 */
internal fun Context.openTrainingVideo(url: String) {
    runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        Toast.makeText(this, "未找到可播放该视频的应用", Toast.LENGTH_LONG).show()
    }
}

/** Title block of the course card: name, category, pass mark and summary. */
@Composable
internal fun ColumnScope.CourseHeader(c: TrainingCourse) {
    Column(Modifier.padding(14.dp)) {
        Text(c.title, color = YxjColor.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // A null isMandatory is shown as elective, and a null passScore is shown as a pass mark of
        // 60.
        Text(
            "${c.category} · ${if (c.isMandatory == true) "必修" else "选修"} · 及格 ${c.passScore ?: 60} 分",
            color = YxjColor.textSecondary,
            fontSize = 12.sp,
        )
        // A null or blank description skips both the spacer and the text.
        c.description?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = YxjColor.textSecondary, fontSize = 13.sp)
        }
    }
}

/** The course's text body. */
@Composable
internal fun ColumnScope.CourseContentText(c: TrainingCourse) {
    // orEmpty only guards the type here; the caller composes this view only when contentText is
    // non-blank.
    Text(c.contentText.orEmpty(), modifier = Modifier.padding(14.dp), color = YxjColor.textPrimary, fontSize = 14.sp, lineHeight = 22.sp)
}

/** Records the start of the course, then opens its exam; a failed start still opens the exam. */
internal fun onStart(scope: CoroutineScope, setStarting: (Boolean) -> Unit, nav: NavController, courseId: Long) {
    // The flag is set before the coroutine is launched, so the button is disabled at once and a
    // second tap cannot start a second request.
    setStarting(true)
    scope.launch {
        // Both the result and any exception from startCourse are discarded, which is why
        // navigation below happens even when the request fails.
        runCatching { NetworkModule.driverP3Api.startCourse(courseId) }
        // The flag is cleared before navigating, so the button is enabled again with its normal
        // label if the user comes back to this screen.
        setStarting(false)
        nav.navigate("exam/$courseId")
    }
}
