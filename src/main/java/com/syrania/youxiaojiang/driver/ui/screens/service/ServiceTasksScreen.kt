/*
 * Runs the home-service screen: a hall tab of orders open for grabbing and a mine tab of the
 * driver's orders, each held in its own state, with a request gate on each load. Every change of
 * reloadKey reloads both lists and refreshes the offline photo queue, and the pending and failed
 * queue entries become per-order keys that set how each card shows its photo step. A photo is
 * taken in this order: camera permission, shootWithFile, then the TakePicture launcher, whose
 * result is handed to ServiceEvidenceSaver together with the frozen location. Quote, cash report
 * and acceptance go through one dialog chosen by the dlg key. Card actions, the camera and the
 * dialog all share the actionBusy flag.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import android.location.Location
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.CodReceiptContract
import com.syrania.youxiaojiang.driver.data.model.ServiceQuoteRequest
import com.syrania.youxiaojiang.driver.data.model.ServiceScheduleContract
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty
import com.syrania.youxiaojiang.driver.ui.components.YxjLoading
import com.syrania.youxiaojiang.driver.ui.screens.evidence.shootWithFile
import com.syrania.youxiaojiang.driver.ui.state.LatestRequestGate
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.launch

/** 上门服务：服务大厅抢单，我的服务单按状态推进（出发、到达、报价、开工/完工拍照、收现、验收）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServiceTasksScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The keys "hall" and "mine" must match the tab row keys below.
    val tab = remember { mutableStateOf("hall") }
    // Each list has its own gate, so a slow hall load can't be rejected by a newer mine load, or
    // the other way round.
    val hallRequestGate = remember { LatestRequestGate() }
    // Loading starts true so the first frame shows the spinner rather than the empty-list text.
    val hallLoading = remember { mutableStateOf(true) }
    val hall = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val hallError = remember { mutableStateOf<String?>(null) }
    val mineRequestGate = remember { LatestRequestGate() }
    val mineLoading = remember { mutableStateOf(true) }
    val mine = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val mineError = remember { mutableStateOf<String?>(null) }
    // A single busy flag shared by card buttons, the camera path and the dialog, so only one
    // action runs at a time.
    val actionBusy = remember { mutableStateOf(false) }
    // Incrementing this restarts the load effect below; the saver and runAction receive it so they
    // can bump it after a change.
    val reloadKey = remember { mutableIntStateOf(0) }
    // Captured once for this screen's lifetime and handed to every evidence save and queue call.
    val evidenceSession = remember { TokenStore.captureSession() }
    val evidencePageActive = remember { mutableStateOf(true) }
    // Tracks whether the screen is still composed; it turns false on dispose and is passed to the
    // evidence saver and queue helpers.
    DisposableEffect(Unit) {
        evidencePageActive.value = true
        onDispose { evidencePageActive.value = false }
    }
    val servicePendingEvidence = remember { mutableStateOf<List<PendingEvidence>>(emptyList()) }
    val serviceFailedEvidence = remember { mutableStateOf<List<PendingEvidence>>(emptyList()) }
    val evidenceQueueError = remember { mutableStateOf<String?>(null) }
    // The action, id, location and file below are read by the TakePicture callback, so they must
    // hold the current photo step's values when the camera returns.
    val evidenceAction = remember { mutableStateOf<String?>(null) }
    val evidenceId = remember { mutableStateOf<Long?>(null) }
    val pendingEvidenceLocation = remember { mutableStateOf<Location?>(null) }
    val pendingEvidenceFile = remember { mutableStateOf<File?>(null) }
    // Holds the open dialog kind: "quote", "collect", or any other value, which is treated as
    // acceptance.
    val dlg = remember { mutableStateOf<String?>(null) }
    val dlgId = remember { mutableStateOf<Long?>(null) }
    val dlgExpectedAmount = remember { mutableStateOf<BigDecimal?>(null) }
    val dlgInput = remember { mutableStateOf("") }
    val dlgNote = remember { mutableStateOf("") }

    // Granting only shows a toast; the driver has to repeat the action that asked for location.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        Toast.makeText(ctx, if (granted) "已开启精确定位，请再次操作" else "需要精确定位权限才能打卡和拍摄凭证", Toast.LENGTH_SHORT).show()
    }
    // The photo is saved with the fix frozen before the camera opened and the time it came back.
    val takeEvidencePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingEvidenceFile.value
        val location = pendingEvidenceLocation.value
        val action = evidenceAction.value
        val id = evidenceId.value
        // The photo is saved only if the camera reported success, the file is non-empty and
        // location, action and id are all set.
        if (ok && file != null && file.length() > 0 && location != null && action != null && id != null) {
            scope.launch {
                // The capture time is taken when the camera result arrives, not when the camera
                // opened.
                ServiceEvidenceSaver(
                    ctx, evidenceSession, evidencePageActive, action, id, location, System.currentTimeMillis(), file,
                    actionBusy, pendingEvidenceFile, pendingEvidenceLocation, servicePendingEvidence,
                    serviceFailedEvidence, evidenceQueueError, reloadKey,
                ).save()
            }
        } else {
            // Cancelled or empty captures drop their file and release the busy flag, so the
            // buttons come back.
            file?.delete()
            pendingEvidenceFile.value = null
            actionBusy.value = false
        }
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The file prefix carries the action, for example "service_start", and the callback
            // gets the launcher plus the file state it fills.
            shootWithFile(ctx, "service_${evidenceAction.value}", CameraPermissionEvidenceCallback(takeEvidencePhoto, pendingEvidenceFile))
        } else {
            // Denial must release the busy flag set by the action that asked for the camera, or
            // every button would stay disabled.
            actionBusy.value = false
            Toast.makeText(ctx, "需要相机权限才能拍摄凭证", Toast.LENGTH_SHORT).show()
        }
    }

    // Runs on entry with key 0 and again after each increment, and loads both tabs whatever tab is
    // shown, then refreshes the photo queue.
    LaunchedEffect(reloadKey.intValue) {
        loadServiceTasks(hallRequestGate, hallLoading, hall, hallError, mineRequestGate, mineLoading, mine, mineError)
        refreshServiceEvidenceQueue(ctx, evidenceSession, evidencePageActive, servicePendingEvidence, serviceFailedEvidence, evidenceQueueError)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("上门服务") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = YxjColor.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize().background(YxjColor.bgPage)) {
            Row(Modifier.fillMaxWidth().background(Color.White)) {
                listOf("hall" to "服务大厅", "mine" to "我的服务单").forEach { (key, label) ->
                    Box(
                        Modifier.weight(1f).clickable { tab.value = key }.padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (tab.value == key) YxjColor.primary else YxjColor.textSecondary,
                            fontWeight = if (tab.value == key) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
            val pendingCount = servicePendingEvidence.value.size
            val failedCount = serviceFailedEvidence.value.size
            // The bar appears whenever anything is queued or failed, or the queue read failed; a
            // queue error replaces the counts text.
            if (pendingCount > 0 || failedCount > 0 || evidenceQueueError.value != null) {
                Row(Modifier.fillMaxWidth().background(YxjColor.warning.copy(alpha = 0.12f)).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        evidenceQueueError.value ?: "待同步凭证 $pendingCount 条 · 失败 $failedCount 条",
                        Modifier.weight(1f),
                        color = YxjColor.warning,
                        fontSize = 12.sp,
                    )
                    // The sync button is always shown in the bar; evidenceSyncAction receives the
                    // queue state it works on.
                    TextButton(
                        onClick = evidenceSyncAction(ctx, evidenceSession, evidencePageActive, servicePendingEvidence, serviceFailedEvidence, evidenceQueueError),
                    ) { Text("同步凭证") }
                }
            }
            val hallTab = tab.value == "hall"
            val selected = if (hallTab) hall.value else mine.value
            val selectedLoading = if (hallTab) hallLoading.value else mineLoading.value
            val selectedError = if (hallTab) hallError.value else mineError.value
            // Queue entries become key sets through serviceEvidenceKey(taskId, type), so each row
            // can find the pending or failed state of its own photo steps; only the mine list's
            // gate and state are passed in.
            val rowContent = ServiceTaskItemContent(
                selected, selectedLoading, selectedError,
                servicePendingEvidence.value.map { serviceEvidenceKey(it.taskId, it.type) }.toSet(),
                serviceFailedEvidence.value.map { serviceEvidenceKey(it.taskId, it.type) }.toSet(),
                tab, actionBusy, scope, ctx, reloadKey, locationPermission, mineRequestGate, mineLoading, mine, mineError,
                evidenceSession, evidencePageActive, servicePendingEvidence, serviceFailedEvidence, evidenceQueueError,
                evidenceAction, evidenceId, cameraPermission, pendingEvidenceLocation, takeEvidencePhoto, pendingEvidenceFile,
                dlg, dlgId, dlgExpectedAmount, dlgInput, dlgNote,
            )
            // The error item comes first, and loading or empty content appears only when there are
            // no rows, so rows already loaded stay visible during a reload or after an error.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp)) {
                selectedError?.let { err -> item { ServiceTaskErrorItem(reloadKey, err) } }
                if (selected.isEmpty()) {
                    item {
                        // With no rows and an error, this item stays blank because the error item
                        // above already covers it.
                        if (selectedLoading) YxjLoading()
                        else if (selectedError == null) YxjEmpty(if (hallTab) "服务大厅暂无可抢服务单" else "暂无进行中的服务单")
                    }
                }
                items(selected.size) { i -> rowContent(this, i) }
            }
        }
    }

    val dialog = dlg.value
    if (dialog != null) {
        // Any kind other than quote or collect is titled as acceptance, the same fallback used for
        // the label and the submit branch.
        val title = when (dialog) { "quote" -> "提交报价"; "collect" -> "申报现金实收"; else -> "顾客验收" }
        AlertDialog(
            onDismissRequest = { if (!actionBusy.value) dlg.value = null },
            title = { Text(title) },
            text = {
                Column {
                    OutlinedTextField(
                        value = dlgInput.value,
                        onValueChange = { dlgInput.value = it },
                        label = { Text(when (dialog) { "quote" -> "报价金额"; "collect" -> "实收金额"; else -> "顾客验收码" }) },
                        singleLine = true,
                    )
                    // Acceptance needs only the code, so the note field is hidden for it.
                    if (dialog != "complete") {
                        OutlinedTextField(
                            value = dlgNote.value,
                            onValueChange = { dlgNote.value = it },
                            label = { Text(if (dialog == "quote") "勘测说明（选填）" else "收款单号（选填）") },
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = !actionBusy.value, onClick = {
                    val close: suspend () -> Unit = { dlg.value = null }
                    when (dialog) {
                        "quote" -> runAction(scope, actionBusy, ctx, reloadKey, "报价已提交") {
                            // The quote amount goes out as trimmed text, a blank note is sent as
                            // null, and close runs only if the call returns without throwing.
                            quoteServiceCall(ServiceQuoteRequest(dlgInput.value.trim(), dlgNote.value.trim().ifBlank { null }), dlgId)
                            close()
                        }
                        "collect" -> {
                            // The entered amount is checked against the expected amount first; on
                            // failure the toast shows the validation error and the dialog stays
                            // open.
                            val validation = CodReceiptContract.validate(dlgExpectedAmount.value, dlgInput.value)
                            val amount = validation.amount
                            if (!validation.isValid || amount == null) {
                                Toast.makeText(ctx, validation.error, Toast.LENGTH_LONG).show()
                            } else {
                                runAction(scope, actionBusy, ctx, reloadKey, "实收已申报，等待顾客确认") {
                                    collectServiceCodCall(amount, dlgNote.value.trim().ifBlank { null }, dlgId)
                                    close()
                                }
                            }
                        }
                        else -> {
                            val code = dlgInput.value.trim()
                            val id = dlgId.value
                            // A code rejected by isAcceptanceCodeValid or a missing id keeps the
                            // dialog open and sends nothing.
                            if (!ServiceScheduleContract.isAcceptanceCodeValid(code) || id == null) {
                                Toast.makeText(ctx, "请输入顾客提供的 6 位验收码", Toast.LENGTH_LONG).show()
                            } else {
                                runAction(scope, actionBusy, ctx, reloadKey, "服务单已完成") {
                                    // The acceptance code is sent as a one-entry map under
                                    // "acceptanceCode".
                                    NetworkModule.driverServiceApi.complete(id, mapOf("acceptanceCode" to code))
                                    close()
                                }
                            }
                        }
                    }
                }) { Text("提交") }
            },
            dismissButton = { TextButton(onClick = { dlg.value = null }, enabled = !actionBusy.value) { Text("取消") } },
        )
    }
}
