/*
 * Shows one delivery task to the driver and lets them act on its current stage. A keyed effect
 * loads the task detail from the driver API. The screen then shows a spinner, an error with a
 * retry button, or a scrollable set of cards: addresses, contact, cash-on-delivery status, reward
 * and evidence count. Below the cards sit buttons for map navigation, calling the recipient and
 * jumping to the route of the current stage. When the resubmission policy allows it, a dialog
 * collects a new collection reference and hands every shared state holder to the submit action.
 * All state is remembered per task id, so opening another task starts from a clean slate.
 */
package com.syrania.youxiaojiang.driver.ui.screens.task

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.CodCollectionResubmissionPolicy
import com.syrania.youxiaojiang.driver.data.model.CodCollectionStatusText
import com.syrania.youxiaojiang.driver.data.model.DeliveryRewardPresentationPolicy
import com.syrania.youxiaojiang.driver.data.model.DeliveryTaskDetail
import com.syrania.youxiaojiang.driver.data.model.DeliveryTaskStagePolicy
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import com.syrania.youxiaojiang.driver.ui.Routes
import com.syrania.youxiaojiang.driver.util.MapNav
import com.syrania.youxiaojiang.driver.ui.screens.ongoing.taskNavigationTarget

/** 路由 delivery_task/{id}：任务编号取自当前导航条目。 */
@Composable
fun DeliveryTaskScreen(nav: NavController) {
    // A null arguments bundle falls back to 0L, and remember without keys reads the id only once
    // for this composition.
    val taskId = remember { nav.currentBackStackEntry?.arguments?.getLong("id") ?: 0L }
    DeliveryTaskDetailScreen(taskId, nav)
}

/**
 * Owns all state for the detail view and the COD resubmission dialog; the reload counter is the
 * single way to force a fresh fetch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryTaskDetailScreen(
    taskId: Long,
    nav: NavController,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every holder is keyed on taskId, so a new id drops the old detail, error, dialog flag and
    // request id instead of showing them for the wrong task.
    val detailState = remember(taskId) { mutableStateOf<DeliveryTaskDetail?>(null) }
    val loadingState = remember(taskId) { mutableStateOf(true) }
    val errorState = remember(taskId) { mutableStateOf<String?>(null) }
    val reloadKey = remember(taskId) { mutableIntStateOf(0) }
    val showCodResubmissionState = remember(taskId) { mutableStateOf(false) }
    val codReferenceState = remember(taskId) { mutableStateOf("") }
    // An id exists before the dialog ever opens, but the resubmit button replaces it before each
    // attempt.
    val codRequestIdState = remember(taskId) { mutableStateOf(DriverRequestId.newId()) }
    val codSubmittingState = remember(taskId) { mutableStateOf(false) }

    // The effect restarts whenever taskId changes or reloadKey is incremented, for example by the
    // retry button; the counter's value itself carries no meaning.
    LaunchedEffect(taskId, reloadKey.intValue) {
        loadingState.value = true
        errorState.value = null
        runCatching { NetworkModule.driverP1Api.taskDetail(taskId) }
            .onSuccess { detailState.value = it }
            .onFailure {
                detailState.value = null
                // Long server messages are cut to 120 characters, and a null message falls back to
                // the fixed load-failure text.
                errorState.value = it.message?.take(120) ?: "配送任务读取失败"
            }
        // Runs after either branch, so the spinner is always cleared once the request settles.
        loadingState.value = false
    }

    androidx.compose.material3.Scaffold(
        topBar = {
            androidx.compose.material3.TopAppBar(
                title = { androidx.compose.material3.Text("配送任务") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                    containerColor = com.syrania.youxiaojiang.driver.ui.theme.YxjColor.primary,
                    titleContentColor = androidx.compose.ui.graphics.Color.White,
                    navigationIconContentColor = androidx.compose.ui.graphics.Color.White,
                ),
            )
        },
    ) { pv ->
        when {
            // Loading is checked first, so a reload shows the spinner even while an earlier
            // successful detail is still held.
            loadingState.value -> Box(
                modifier = Modifier.padding(pv).fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = com.syrania.youxiaojiang.driver.ui.theme.YxjColor.primary)
            }
            detailState.value == null -> Column(
                modifier = Modifier.padding(pv).fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The fallback text covers a null detail that has no recorded error message.
                androidx.compose.material3.Text(errorState.value ?: "配送任务不存在或已无权访问", color = com.syrania.youxiaojiang.driver.ui.theme.YxjColor.warning)
                Spacer(Modifier.height(12.dp))
                // Incrementing the key restarts the LaunchedEffect above, which clears the error
                // and fetches again.
                androidx.compose.material3.Button(onClick = { reloadKey.intValue++ }) { androidx.compose.material3.Text("重新读取") }
            }
            else -> {
                // The earlier branch already handled null, so this only narrows the type for the
                // code below.
                val detail = checkNotNull(detailState.value)
                val task = detail.task
                // A null target keeps the navigation button visible but turns its click into a
                // no-op and changes its label.
                val navigationTarget = taskNavigationTarget(task)
                val reward = DeliveryRewardPresentationPolicy.resolve(task)
                Column(
                    modifier = Modifier
                        .padding(pv)
                        .fillMaxSize()
                        .background(com.syrania.youxiaojiang.driver.ui.theme.YxjColor.bgPage)
                        .verticalScroll(rememberScrollState())
                        .padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Card(
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            // A missing order number falls back to the internal id, so task 42
                            // shows as "#42".
                            androidx.compose.material3.Text(task.orderNo ?: "#${task.id}", color = com.syrania.youxiaojiang.driver.ui.theme.YxjColor.primary)
                            androidx.compose.material3.Text(
                                DeliveryTaskStagePolicy.statusText(task),
                                fontSize = 20.sp,
                                color = com.syrania.youxiaojiang.driver.ui.theme.YxjColor.textPrimary,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    TaskInfoCard("取货地址", task.pickupAddress ?: "地址待补全")
                    Spacer(Modifier.height(8.dp))
                    TaskInfoCard("送货地址", task.deliveryAddress ?: "地址待补全")
                    Spacer(Modifier.height(8.dp))
                    TaskInfoCard(
                        "收货联系",
                        listOfNotNull(task.customerName, task.customerPhone).joinToString("  ").ifBlank { "联系信息待补全" },
                    )
                    // codFlag is nullable, so only an explicit true shows the section; null and
                    // false both hide it.
                    if (task.codFlag == true) {
                        Spacer(Modifier.height(8.dp))
                        val codDetail = buildString {
                            // toPlainString keeps BigDecimal amounts out of exponent form, so a
                            // value held as 1E+2 prints as 100.
                            append("应收 ¥${task.codAmount?.toPlainString() ?: "-"}")
                            append(" · ")
                            append(CodCollectionStatusText.display(task.codCollectionStatus))
                            task.codReportedAmount?.let { append(" · 申报 ¥${it.toPlainString()}") }
                            task.codVerifiedAmount?.let { append(" · 核验 ¥${it.toPlainString()}") }
                            // Swapping the T separator for a space makes ISO-style date-time
                            // strings easier to read; the string is otherwise shown as received.
                            task.codReportedAt?.let { append("\n申报时间：${it.replace('T', ' ')}") }
                            task.codVerifiedAt?.let { append("\n核验时间：${it.replace('T', ' ')}") }
                            task.codRejectedAt?.let { append("\n驳回时间：${it.replace('T', ' ')}") }
                            // The rejection reason is shown only when the status is exactly
                            // "rejected" and the reason is non-blank.
                            if (task.codCollectionStatus == "rejected") {
                                task.codRejectionReason?.takeIf { it.isNotBlank() }?.let {
                                    append("\n驳回原因：${task.codRejectionReason}")
                                }
                            }
                        }
                        TaskInfoCard("货到付款", codDetail)
                        if (CodCollectionResubmissionPolicy.canResubmit(task)) {
                            Spacer(Modifier.height(8.dp))
                            // Clearing the reference first means the dialog never opens showing
                            // text from an earlier attempt.
                            androidx.compose.material3.Button(
                                onClick = {
                                    codReferenceState.value = ""
                                    // Fresh idempotency key for each resubmission attempt
                                    codRequestIdState.value = DriverRequestId.newId()
                                    showCodResubmissionState.value = true
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                androidx.compose.material3.Text("重新提交收款申报")
                            }
                        }
                    }
                    // The reward card appears only when the policy resolves an amount; its label
                    // also comes from the policy.
                    reward.amount?.let {
                        Spacer(Modifier.height(8.dp))
                        TaskInfoCard(reward.label, "¥${it.toPlainString()}")
                    }
                    Spacer(Modifier.height(8.dp))
                    // A null evidence list counts as zero records.
                    TaskInfoCard("履约凭证", "服务端已记录 ${detailState.value?.evidences?.size ?: 0} 条")
                    Spacer(Modifier.height(14.dp))
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp)) {
                        // The button stays enabled without a target; the label "导航待开放" is the only
                        // hint that tapping does nothing.
                        androidx.compose.material3.Button(
                            onClick = {
                                navigationTarget?.let { target ->
                                    MapNav.navigate(context, target.address, target.lat, target.lng)
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) { androidx.compose.material3.Text(if (navigationTarget == null) "导航待开放" else "导航") }
                        androidx.compose.material3.Button(
                            onClick = DialCustomerPhoneAction(task, context),
                            modifier = Modifier.weight(1f),
                        ) { androidx.compose.material3.Text("联系收件人") }
                    }
                    // The stage's next step happens where its action lives: start and arrival in
                    // the ongoing tab, photos on the evidence page, delivery by scanning the parcel.
                    val nextRoute = when {
                        // Branches are tried in order, so a task that passes canStart goes to the
                        // ongoing tab even if canUploadPickup would also hold.
                        DeliveryTaskStagePolicy.canStart(task) || task.status == "picked" -> Routes.main("ongoing")
                        DeliveryTaskStagePolicy.canUploadPickup(task) -> Routes.evidenceUpload(task.id, "pickup")
                        task.status == "arrived" -> Routes.scan("deliver", task.id)
                        else -> null
                    }
                    // No stage-action button is shown when none of the branches matched.
                    if (nextRoute != null) {
                        Spacer(Modifier.height(10.dp))
                        androidx.compose.material3.Button(
                            onClick = { nav.navigate(nextRoute) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { androidx.compose.material3.Text("执行当前动作") }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and reads the live detail, so it disappears if a reload
    // fails and clears the detail, even while its flag is still true.
    val activeDetail = detailState.value
    val activeTask = activeDetail?.task
    if (showCodResubmissionState.value && activeTask != null) {
        AlertDialog(
            onDismissRequest = {
                if (!codSubmittingState.value) showCodResubmissionState.value = false
            },
            title = { androidx.compose.material3.Text("重新提交收款申报") },
            text = {
                Column {
                    androidx.compose.material3.Text(
                        "财务已驳回第 ${activeTask.codReportRevision ?: 0} 次申报。请填写新的收款说明或凭证编号，历史记录会保留。",
                        color = com.syrania.youxiaojiang.driver.ui.theme.YxjColor.textSecondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = codReferenceState.value,
                        onValueChange = CodReferenceChangeHandler(codSubmittingState, codReferenceState),
                        label = { androidx.compose.material3.Text("收款凭证或说明") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !codSubmittingState.value,
                        maxLines = 4,
                        minLines = 2,
                    )
                }
            },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    enabled = !codSubmittingState.value && codReferenceState.value.trim().isNotEmpty(),
                    onClick = ResubmitCodCollectionAction(
                        activeTask, context, scope, codRequestIdState, showCodResubmissionState, reloadKey,
                        codSubmittingState, taskId, activeTask.codReportRevision ?: 0, codReferenceState, detailState,
                    ),
                ) {
                    // The spinner replaces the label while submitting, and the same flag disables
                    // the button, the text field and cancel.
                    if (codSubmittingState.value) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        ResubmitButtonLabel(codSubmittingState)
                    }
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    enabled = !codSubmittingState.value,
                    onClick = DismissCodResubmissionAction(showCodResubmissionState),
                ) { androidx.compose.material3.Text("取消") }
            },
        )
    }
}

/**
 * A full-width white card with a small secondary-colour title above a medium-weight value; used
 * for every labelled field on the detail screen.
 */
@Composable
private fun TaskInfoCard(title: String, value: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp)) {
            androidx.compose.material3.Text(title, fontSize = 11.sp, color = com.syrania.youxiaojiang.driver.ui.theme.YxjColor.textSecondary)
            Spacer(Modifier.height(4.dp))
            androidx.compose.material3.Text(
                value,
                fontSize = 14.sp,
                color = com.syrania.youxiaojiang.driver.ui.theme.YxjColor.textPrimary,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
            )
        }
    }
}
