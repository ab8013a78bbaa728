/*
 * Shows a course exam in which the driver picks one option per question and can submit only once
 * every question has an answer. ExamScreen keeps its screen state in remembered holders and hands
 * them to the loader, the per-question selection handler and the submit action. The layout chooses
 * between a spinner, a message and the question list based on those holders, and a non-null result
 * opens a modal dialog. QuestionCard draws one question and reports the tapped option index to its
 * caller. parseQuestions turns a JSON array into ExamQuestion values and drops entries it cannot
 * read.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syrania.youxiaojiang.driver.data.model.ExamSubmitResp
import com.syrania.youxiaojiang.driver.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.launch

/**
 * Loading starts true and is checked first, so the first frame always shows the spinner until the
 * load effect changes the holders.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExamScreen(nav: NavController, courseId: Long) {
    val scope = rememberCoroutineScope()

    val questions = remember { mutableStateOf<List<ExamQuestion>>(emptyList()) }
    // Holds one selected option index per question, in question order; a negative value counts as
    // unanswered in the progress count and matches no option in QuestionCard.
    val answers = remember { mutableStateOf<List<Int>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val submitting = remember { mutableStateOf(false) }
    // Stays null until a submission result is stored; any non-null value opens the result dialog
    // below, drawn over whatever the Scaffold shows.
    val result = remember { mutableStateOf<ExamSubmitResp?>(null) }
    val courseTitle = remember { mutableStateOf("答题") }
    val loadError = remember { mutableStateOf<String?>(null) }

    // Keyed on courseId, so the load is cancelled and restarted if the screen is recomposed with a
    // different course.
    LaunchedEffect(courseId) {
        // A failed load or an absent course leaves no questions, so the screen shows the load error
        // or the empty-bank message instead of a spinner forever.
        LoadExamCoroutine(courseId, courseTitle, questions, answers, loading, loadError)()
    }

    Scaffold(
        containerColor = YxjColor.bgPage,
        topBar = {
            TopAppBar(
                title = { ExamTitleText(courseTitle)() },
                navigationIcon = { BackButton(nav)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        }
    ) { padding ->
        when {
            // Checked before the empty test, so an empty list during loading still shows the
            // spinner rather than the empty message.
            loading.value -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = YxjColor.primary)
                }
            }
            questions.value.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    // A load error message, when set, replaces the empty-bank text.
                    Text(loadError.value ?: "该课程暂无题库", color = YxjColor.textHint)
                }
            }
            else -> {
                // Counts entries that are zero or above; for example, answers [2, -1, 0, -1, 1]
                // gives answered 3.
                val answered = answers.value.count { it >= 0 }
                val total = questions.value.size
                // In this branch total is at least 1, so the division cannot be by zero; 3 of 5
                // gives 0.6. The clamp keeps the bar within 0..1 even if answers holds more
                // non-negative entries than there are questions.
                val progress = (answered.toFloat() / total).coerceIn(0f, 1f)

                // The progress header stays fixed while only the middle column scrolls, because
                // that column takes the remaining weight.
                Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // 进度
                    Box(modifier = Modifier.fillMaxWidth()
                        .background(Color.White).padding(horizontal = 16.dp, vertical = 12.dp)) {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("答题进度", fontSize = 12.sp, color = YxjColor.textSecondary)
                                Spacer(Modifier.weight(1f))
                                Text("$answered / $total",
                                    fontSize = 13.sp, color = YxjColor.primary, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(6.dp))
                            LinearProgressIndicator(
                                progress = ProgressProvider(progress),
                                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                                color = YxjColor.primary,
                                trackColor = YxjColor.divider
                            )
                        }
                    }

                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(14.dp)
                    ) {
                        // Looks up answers by question position, so answers must have at least as
                        // many entries as there are questions, or this lookup throws.
                        questions.value.forEachIndexed { index, q ->
                            val selected = answers.value[index]
                            // Each card gets a selection handler built from its own index, so a
                            // tap inside one card is reported for that question's slot only.
                            QuestionCard(
                                index = index,
                                question = q,
                                selected = selected,
                                onSelect = AnswerSelection(answers, index)
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                        // Below this, the submit button is enabled only while no submission is
                        // running and every question has a non-negative answer.
                        Spacer(Modifier.height(20.dp))
                    }

                    // 提交
                    YxjGradientButton(
                        text = if (submitting.value) "提交中..." else "提交答题",
                        onClick = SubmitAction(answered, scope, submitting, questions, courseId, answers, result),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        enabled = !submitting.value && answered == total
                    )
                }
            }
        }
    }

    // 结果弹窗
    result.value?.let { r ->
        AlertDialog(
            onDismissRequest = EmptyAction, // 必须显式点按钮
            confirmButton = {
                TextButton(onClick = ResultPassAction(r, nav, result)) { with(ExamResultLabel(r)) { Label() } }
            },
            dismissButton = if (!r.passed) {
                {
                    // Shown only for a failed result, so a passed result offers just the confirm
                    // button; with outside dismissal not closing the dialog, these buttons are the
                    // way out.
                    TextButton(onClick = ResultDismissAction(nav, result), content = ComposableSingletonsExamScreenKt.exitButtonText)
                }
            } else null,
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon, its colour and the heading all follow r.passed: a check in the
                    // success colour for a pass, and an error icon in the hot colour otherwise.
                    Icon(
                        if (r.passed) Icons.Filled.CheckCircle else Icons.Filled.Error,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = if (r.passed) YxjColor.success else YxjColor.hot
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = if (r.passed) "考试合格" else "未通过",
                        color = if (r.passed) YxjColor.success else YxjColor.hot,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            text = {
                Column {
                    // Score and correct count are shown exactly as received in the result, with no
                    // local recomputation.
                    Text("得分: ${r.score} 分", fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        color = YxjColor.textPrimary)
                    Spacer(Modifier.height(6.dp))
                    Text("答对 ${r.correctCount} / ${r.totalQuestions} 题",
                        fontSize = 13.sp, color = YxjColor.textSecondary)
                    if (r.passed) {
                        Spacer(Modifier.height(10.dp))
                        Text("本次培训考试已通过，结果已记录",
                            fontSize = 13.sp, color = YxjColor.success, fontWeight = FontWeight.Medium)
                    } else {
                        Spacer(Modifier.height(10.dp))
                        Text("建议复习课程要点后重新答题",
                            fontSize = 12.sp, color = YxjColor.hot)
                    }
                }
            }
        )
    }
}

/**
 * Holds no state of its own: the highlighted option comes only from selected, and taps are
 * reported through onSelect. The caller's answers list therefore decides what is shown.
 */
@Composable
private fun QuestionCard(
    index: Int,
    question: ExamQuestion,
    selected: Int,
    onSelect: (Int) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // A 26 dp box with a 13 dp corner radius draws a circular badge; it shows a
                // 1-based number, so index 0 reads 1.
                Box(
                    modifier = Modifier.size(26.dp).clip(RoundedCornerShape(13.dp)).background(YxjColor.primary),
                    contentAlignment = Alignment.Center
                ) {
                    Text("${index + 1}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
                // The weight lets long question text wrap in the space beside the badge instead of
                // pushing it off screen.
                Text(question.q, fontSize = 14.sp, color = YxjColor.textPrimary,
                    fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            // Option indices are 0-based and compared with selected; a selected value of -1
            // highlights none of them.
            question.options.forEachIndexed { optIdx, opt ->
                val isSel = selected == optIdx
                // Clip comes before border and background, so both follow the rounded corners.
                // Padding comes after clickable, so the padded area is still part of the touch
                // target. The row and its radio button call the same handler with optIdx, so
                // tapping either one selects the same option.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(
                            width = 1.dp,
                            color = if (isSel) YxjColor.primary else YxjColor.stroke,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .background(if (isSel) YxjColor.primaryLight.copy(alpha = 0.18f) else Color.Transparent)
                        .clickable(onClick = QuestionCardOptionAction(onSelect, optIdx))
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = isSel,
                        onClick = QuestionCardOptionAction(onSelect, optIdx),
                        colors = RadioButtonDefaults.colors(selectedColor = YxjColor.primary, unselectedColor = YxjColor.textHint)
                    )
                    // Letters follow option order; for example, 'A' + 2 is 'C'.
                    val letter = ('A' + optIdx)
                    Text(
                        "$letter. $opt",
                        fontSize = 13.sp,
                        color = if (isSel) YxjColor.primary else YxjColor.textPrimary,
                        fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

/** 把 JSON 字符串解析为题目列表，解析失败时返回空列表 */
internal fun parseQuestions(json: String?): List<ExamQuestion> {
    // Null, empty and whitespace-only input return an empty list without calling Gson.
    if (json.isNullOrBlank()) return emptyList()
    // Any failure while parsing or mapping, such as malformed JSON, a top level that is not an
    // array, or an element that is not an object, discards the whole list through getOrDefault.
    return runCatching {
        // Each element is read as a generic map; with this target type Gson yields JSON numbers as
        // Double and JSON arrays as lists.
        val type = object : TypeToken<List<Map<String, Any?>>>() {}.type
        val arr: List<Map<String, Any?>> = Gson().fromJson(json, type)
        // The question text comes from "q" first and from "question" as a fallback; an entry with
        // neither as a string is dropped, while the other entries are kept.
        arr.mapNotNull { m ->
            val q = (m["q"] as? String) ?: (m["question"] as? String) ?: return@mapNotNull null
            // An entry without an options array is dropped. Null options become empty strings, and
            // other values use toString, so a numeric option 1 reads "1.0".
            val options = (m["options"] as? List<*>)?.map { it?.toString() ?: "" } ?: return@mapNotNull null
            // The answer arrives as a Double and is truncated, so 2.0 becomes 2; a missing or
            // non-numeric answer becomes -1.
            ExamQuestion(q = q, options = options, answer = (m["answer"] as? Number)?.toInt() ?: -1)
        }
    }.getOrDefault(emptyList())
}
