/*
 * Captures one on-site evidence photo for a task, binds it to a precise location fix, uploads it
 * and then submits it, with an extra cash-on-delivery check for the "delivery" type. Screen state
 * lives in remember'd holders, and the top-level helpers below receive and write them directly.
 * The flow is: shoot gets a fix, then opens the camera through shootWithFile; the TakePicture
 * callback checks the fix against the capture time before handing the file to takePhotoUpload; the
 * submit button either uploads a still-local file or calls evidenceUploadSubmit. Queue and session
 * guards go through validateEvidenceState, and a delivery cannot be submitted until the COD
 * preload has succeeded.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.location.LocationCompat
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.CodReceiptContract
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueAccountChangedException
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.offline.toOfflineSyncErrorMessage
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.service.DriverLocation
import com.syrania.youxiaojiang.driver.ui.components.YxjOutlineButton
import com.syrania.youxiaojiang.driver.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.math.BigDecimal

/**
 * taskId and type pick which queued failures are shown and whether the COD preload runs; only type
 * "delivery" triggers the task-detail request.
 */
@Composable
fun EvidenceUploadScreen(taskId: Long, type: String, nav: NavController) {
    val context = LocalContext.current
    // Captured once on first composition and passed to PendingEvidenceQueue.validate by every
    // guarded action, so later work is checked against the session that was active when the page
    // opened.
    val lifecycleSession = remember { TokenStore.captureSession() }
    // True while the page is composed; evidence writes are rejected after it leaves
    val evidencePageActive = remember { mutableStateOf(true) }
    // Error from offline-queue operations, shown with a retry action
    val evidenceQueueError = remember { mutableStateOf<String?>(null) }
    // Re-asserts the flag on entry; the disposable receives the same holder, and
    // validateEvidenceState throws as soon as that holder reads false.
    DisposableEffect(Unit) {
        evidencePageActive.value = true
        EvidencePageActiveDisposable(evidencePageActive)
    }

    // Coroutines launched here are cancelled when the screen leaves composition, so in-flight
    // location, upload or submit work stops with the page.
    val scope = rememberCoroutineScope()

    // Decoded preview of the captured photo; while it is non-null the shooting area shows the
    // image and location refresh is refused.
    val previewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Local JPEG the camera wrote into; non-null means a capture exists that may not be uploaded
    // yet. Discarded or retaken captures delete the file and null this.
    val pendingPhotoFile = remember { mutableStateOf<File?>(null) }
    // Server URL of the uploaded photo; blank means not uploaded. With pendingPhotoFile it decides
    // whether a submit tap uploads or submits.
    val photoUrl = remember { mutableStateOf("") }
    // Receipt token returned with the URL by the upload; cleared together with photoUrl on retake.
    val photoReceiptToken = remember { mutableStateOf("") }
    // Drives the orange "上传失败" badge, which only shows while photoUrl is still blank.
    val submitFailed = remember { mutableStateOf(false) }
    // Set while the photo is uploading; blocks leaving, shooting and submitting.
    val uploading = remember { mutableStateOf(false) }
    val remark = remember { mutableStateOf("") }
    // Set while a submit-triggered upload or the submit itself runs; it blocks leaving and
    // shooting too.
    val submitting = remember { mutableStateOf(false) }
    // Set only while a location request is in flight; it disables the shooting area and swaps the
    // refresh button for a spinner.
    val locating = remember { mutableStateOf(false) }
    // Latitude and longitude start at 0.0 and are written only from a location that passed
    // DriverLocation.isFulfillmentLocation.
    val lat = remember { mutableDoubleStateOf(0.0) }
    val lng = remember { mutableDoubleStateOf(0.0) }
    // Fix time (Location.time) of the stored coordinates; 0 until a fix is stored.
    val locationCapturedAt = remember { mutableLongStateOf(0L) }
    // NaN until a fix supplies Location.accuracy, so the trust check never sees a made-up
    // accuracy.
    val locationAccuracyMeters = remember { mutableFloatStateOf(Float.NaN) }
    // Starts true, so no snapshot counts as a non-mock fix until an actual location's
    // LocationCompat.isMock result is stored.
    val locationIsMock = remember { mutableStateOf(true) }
    // Capture time of the bound photo; 0 means none. requestLeave asks for confirmation only when
    // it is positive, and submit checks the fix against it.
    val photoCapturedAt = remember { mutableLongStateOf(0L) }
    val confirmLeave = remember { mutableStateOf(false) }
    // System back goes through the same gate as the header arrow, so both obey the busy and
    // unsaved-photo rules.
    BackHandler {
        requestLeave(context, nav, uploading, submitting, locating, photoCapturedAt, confirmLeave)
    }
    // Shown only when requestLeave found a bound photo; confirming leaves and loses it, cancelling
    // hides the dialog.
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = CancelLeaveConfirmation(confirmLeave),
            confirmButton = {
                TextButton(onClick = LeaveEvidencePageAction(nav, confirmLeave)) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = CancelLeaveConfirmation(confirmLeave)) { Text("取消") } },
            title = { Text("确认离开") },
            text = { Text("离开后未提交的证据将会丢失") }
        )
    }
    // Becomes true only when task detail reports codFlag == true; it shows the confirmation card
    // and amount fields and enforces them on submit.
    val codRequired = remember { mutableStateOf(false) }
    // Amount due from task detail; null when detail failed or carried no amount, and shown as "-"
    // on the card.
    val codRequiredAmount = remember { mutableStateOf<BigDecimal?>(null) }
    val codReceivedAmountText = remember { mutableStateOf("") }
    val codCollectionReference = remember { mutableStateOf("") }
    // Error text from CodReceiptContract.validate, shown under the amount field and cleared on the
    // next edit or a passing check.
    val codReceiptValidationError = remember { mutableStateOf<String?>(null) }
    val codConfirmed = remember { mutableStateOf(false) }
    // Starts true for delivery so submit is blocked from the first frame, before the preload
    // effect has run.
    val codPreloading = remember { mutableStateOf(type == "delivery") }
    val codPreloadFailed = remember { mutableStateOf(false) }
    // Keyed on taskId and type so the counter restarts at 0 for a new task; changing its value
    // restarts the preload effect.
    val codPreloadRetryKey = remember(taskId, type) { mutableIntStateOf(0) }

    // Read synchronously and recomputed only when taskId or type change. A read failure stores its
    // message for the retry banner and yields an empty list instead of failing composition.
    val failedEvidence = remember(taskId, type) {
        val loaded = runCatching { PendingEvidenceQueue.failed(context).filter { it.taskId == taskId && it.type == type } }
            .getOrElse {
                evidenceQueueError.value = it.message ?: "凭证读取失败，原记录已保留，请重试"
                emptyList()
            }
        mutableStateOf(loaded)
    }

    // Maps the evidence type to header title and hint; unknown types get generic text. Submit
    // later folds every non-delivery type into the "pickup" action.
    val (headerTitle, hint) = when (type) {
        "pickup"    -> Pair("上传取货凭证", "请拍摄取货现场照片")
        "delivery"  -> Pair("上传送达凭证", "请拍摄送达签收照片")
        "signature" -> Pair("上传签收照片", "请拍摄客户签收单")
        "exception" -> Pair("上传异常凭证", "请拍摄异常情况照片")
        else        -> Pair("上传凭证", "请拍摄现场照片")
    }

    // 拍照成功且当前定位可信时才保留照片并开始上传，否则丢弃照片
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        try {
            // Throws when the page has closed or the queue rejects the session. The catch at the
            // end then resets both busy flags and reports.
            validateEvidenceState(context, lifecycleSession, evidencePageActive)
            val f = pendingPhotoFile.value
            // The capture time is taken when the camera result arrives, and the stored fix is
            // copied into locals first so the trust check and the later writes use the same
            // numbers.
            val capturedAt = System.currentTimeMillis()
            val capturedLat = lat.doubleValue
            val capturedLng = lng.doubleValue
            val capturedLocationAt = locationCapturedAt.longValue
            val capturedLocationAccuracy = locationAccuracyMeters.floatValue
            val capturedLocationIsMock = locationIsMock.value
            // Passes the capture time as the reference, so the fix is judged relative to the
            // moment of the photo, not the moment of the earlier location request.
            val currentLocationValid = DriverLocation.isTrustedLocationSnapshot(
                capturedLat,
                capturedLng,
                capturedLocationAt,
                capturedLocationAccuracy,
                capturedLocationIsMock,
                capturedAt
            )
            // A cancelled camera (ok false), a missing or empty file, or an untrusted fix all fall
            // through to the discard path below.
            if (ok && f != null && f.length() > 0 && currentLocationValid) {
                // Set before the upload starts, so requestLeave already sees a bound photo and
                // asks before discarding it.
                photoCapturedAt.longValue = capturedAt
                // Set synchronously before launching, so the shooting area and submit button
                // disable in the same frame.
                uploading.value = true
                scope.launch {
                    takePhotoUpload(
                        context, lifecycleSession, evidencePageActive, f, previewBitmap, taskId, type,
                        photoCapturedAt, uploading, photoUrl, photoReceiptToken, submitFailed, submitting,
                        evidenceQueueError
                    )
                }
                // Skips the discard path; the file now belongs to the upload.
                return@rememberLauncherForActivityResult
            }
            // Every rejected capture deletes its file and clears the capture time, so no stale
            // photo stays bound to the old fix.
            pendingPhotoFile.value?.delete()
            pendingPhotoFile.value = null
            photoCapturedAt.longValue = 0L
            // A cancelled camera stays silent. A completed capture that failed the file or
            // location check gets the re-shoot toast.
            if (ok) {
                Toast.makeText(context, "现场定位已过期，请留在现场重新拍摄", Toast.LENGTH_LONG).show()
            }
        } catch (e: OfflineQueueStateException) {
            // Clears both busy flags so the screen is not left disabled after a guard failure.
            submitting.value = false
            uploading.value = false
            showEvidenceError(context, evidenceQueueError, e)
        }
    }

    // Runs after a permission prompt raised by shoot, which has already stored a fix, so the fix
    // is re-checked here before the camera opens.
    val cameraPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val currentLat = lat.doubleValue
        val currentLng = lng.doubleValue
        val currentLocationAt = locationCapturedAt.longValue
        val currentLocationAccuracy = locationAccuracyMeters.floatValue
        val currentLocationMock = locationIsMock.value
        // Uses the overload without a capture time, since no photo exists yet; denial
        // short-circuits before the location check.
        val currentLocationValid = granted && DriverLocation.isTrustedLocationSnapshot(
            currentLat,
            currentLng,
            currentLocationAt,
            currentLocationAccuracy,
            currentLocationMock
        )
        // The camera opens only when permission is granted and the fix is trusted. The other
        // branches tell a denial apart from a missing fix.
        if (currentLocationValid) shootWithFile(context, type, PhotoCaptureHandler(takePhoto, pendingPhotoFile))
        else if (!granted) Toast.makeText(context, "需要相机权限才能拍摄凭证", Toast.LENGTH_SHORT).show()
        else Toast.makeText(context, "未获取到精确定位，请留在现场开启定位后重试", Toast.LENGTH_LONG).show()
    }

    // 进入页面先获取一次定位
    LaunchedEffect(Unit) {
        // Silent first fix on entry (showMessage false). refreshLocation itself skips the request
        // if a photo, file or URL is already present.
        refreshLocation(
            context,
            previewBitmap,
            pendingPhotoFile,
            photoUrl,
            locating,
            lat,
            lng,
            locationCapturedAt,
            locationAccuracyMeters,
            locationIsMock,
            false
        )
    }
    // 送达凭证需先拉取任务详情，核对货到付款状态
    LaunchedEffect(taskId, type, codPreloadRetryKey.intValue) {
        // Other types return at once; their codPreloading started false, so nothing stays blocked.
        if (type != "delivery") return@LaunchedEffect
        // Reset at the start of every run so the retry card shows the loading text and submit
        // stays blocked until the request settles.
        codPreloading.value = true
        codPreloadFailed.value = false
        runCatching {
            // Any exception from the request leads to the failure branch, which blocks delivery
            // submission instead of assuming no COD.
            NetworkModule.driverP1Api.taskDetail(taskId).task
        }.onSuccess { task ->
            codRequired.value = task.codFlag == true
            codRequiredAmount.value = task.codAmount
            // Prefills the received amount with the exact due amount; toPlainString avoids
            // exponent form, so BigDecimal 1E+2 becomes "100" and 12.50 stays "12.50".
            codReceivedAmountText.value = task.codAmount?.toPlainString().orEmpty()
            // Clears the reference, error and confirmation so a retry never carries over a
            // confirmation made under earlier detail.
            codCollectionReference.value = ""
            codReceiptValidationError.value = null
            codConfirmed.value = false
        }.onFailure {
            // On failure all COD inputs are cleared and codPreloadFailed is set; the else-if below
            // hides the COD card while the failure card offers a retry.
            codRequired.value = false
            codRequiredAmount.value = null
            codReceivedAmountText.value = ""
            codCollectionReference.value = ""
            codReceiptValidationError.value = null
            codConfirmed.value = false
            codPreloadFailed.value = true
        }
        // Cleared after either branch, so the card shows the failure text instead of the loading
        // text.
        codPreloading.value = false
    }

    // The whole page scrolls, so the COD fields and submit button stay reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(YxjColor.bgPage)
            .verticalScroll(rememberScrollState())
    ) {
        // 渐变头部
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
                .padding(horizontal = 14.dp, vertical = 16.dp)
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Same gate as system back: refused while busy, confirmation when a photo is
                // bound.
                IconButton(onClick = {
                    requestLeave(context, nav, uploading, submitting, locating, photoCapturedAt, confirmLeave)
                }) { Text("←") }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(headerTitle, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(hint, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // 离线队列错误提示 + 重试
        evidenceQueueError.value?.let { msg ->
            Text(msg, color = MaterialTheme.colorScheme.error)
            // Re-validates the page and session, then re-reads the failed queue; the error clears
            // only when both succeed, otherwise the new message replaces it.
            TextButton(onClick = {
                try {
                    validateEvidenceState(context, lifecycleSession, evidencePageActive)
                    failedEvidence.value = PendingEvidenceQueue.failed(context).filter { it.taskId == taskId && it.type == type }
                    evidenceQueueError.value = null
                } catch (e: OfflineQueueStateException) {
                    showEvidenceError(context, evidenceQueueError, e)
                }
            }) { Text("重试") }
        }

        // 补传失败提示
        failedEvidence.value.lastOrNull()?.let { lastFailedEvidence ->
            val lastFailureMessage = lastFailedEvidence.lastError.orEmpty()
            // The failure text picks the path: a recapture discards the item and shoots again, the
            // other label puts it back into the upload queue.
            val requiresRecapture = lastFailureMessage.contains("重新拍摄") ||
                lastFailureMessage.contains("可信定位") ||
                lastFailureMessage.contains("定位")
            Card(
                modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
                shape = RoundedCornerShape(10.dp)
            ) {
                Column(Modifier.padding(14.dp)) {
                    // Counts the items matching this taskId and type as of the last read; it does
                    // not update on its own until the retry button reloads the list.
                    Text("有 ${failedEvidence.value.size} 条凭证补传失败", color = YxjColor.hot, fontWeight = FontWeight.Bold)
                    // A null lastError falls back to a generic instruction to check task state and
                    // retry.
                    Spacer(Modifier.height(4.dp)); Text(lastFailedEvidence.lastError ?: "请核对任务状态后重新补传", color = YxjColor.textSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    // The action receives every holder shoot needs plus the failed list, so a
                    // recapture can run the same location-then-camera flow.
                    YxjOutlineButton(
                        text = if (requiresRecapture) "重新拍摄现场凭证" else "重新补传",
                        modifier = Modifier.fillMaxWidth(),
                        onClick = EvidenceRetryAction(
                            requiresRecapture, context, lastFailedEvidence, lifecycleSession, evidencePageActive, scope,
                            evidenceQueueError, locating, uploading, submitting, type, cameraPerm, lat, lng,
                            locationCapturedAt, locationAccuracyMeters, locationIsMock, photoCapturedAt, takePhoto,
                            pendingPhotoFile, taskId, failedEvidence
                        )
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // 拍摄区 (上传中 / 照片预览 / 占位)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp)
                .height(220.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(YxjColor.bgPaperWarm)
                .clickable(enabled = !uploading.value && !submitting.value && !locating.value) {
                    // The click is already disabled while any busy flag is set; shoot re-checks
                    // them and also validates the page and session before asking for a fix.
                    shoot(
                        scope,
                        context,
                        lifecycleSession,
                        evidencePageActive,
                        evidenceQueueError,
                        locating,
                        uploading,
                        submitting,
                        type,
                        cameraPerm,
                        lat,
                        lng,
                        locationCapturedAt,
                        locationAccuracyMeters,
                        locationIsMock,
                        photoCapturedAt,
                        takePhoto,
                        pendingPhotoFile
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // Priority order: upload spinner first, then the preview, then the placeholder, so a
            // preview is hidden while its upload runs.
            val bitmap = previewBitmap.value
            when {
                uploading.value -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = YxjColor.primary, strokeWidth = 3.dp)
                    Spacer(Modifier.height(10.dp))
                    Text("上传中…", color = YxjColor.textSecondary, fontSize = 12.sp)
                }
                bitmap != null -> {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "凭证照片",
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
                        contentScale = ContentScale.Crop
                    )
                    // 角标
                    if (photoUrl.value.isNotEmpty()) {
                        // Green badge once a URL exists: uploaded, but not yet submitted.
                        Box(
                            Modifier
                                .align(Alignment.BottomEnd)
                                .padding(8.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xCC2E7D32))
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Text("图片已上传 · 待确认提交", color = Color.White, fontSize = 10.sp)
                        }
                    } else if (submitFailed.value) {
                        // Orange badge only while no URL exists and submitFailed is set.
                        Box(
                            Modifier
                                .align(Alignment.BottomEnd)
                                .padding(8.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xCCF57C00))
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Text("上传失败", color = Color.White, fontSize = 10.sp)
                        }
                    }
                }
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.CameraAlt, contentDescription = null, modifier = Modifier.size(72.dp), tint = YxjColor.primary)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (locating.value) "正在获取定位…" else "点击拍照",
                        color = YxjColor.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        if (locating.value) "定位完成后可拍照" else "现场实拍 · 防作假",
                        color = YxjColor.textSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // 重拍：清空当前照片及上传结果后重新拍摄
        if (previewBitmap.value != null && !uploading.value) {
            Row(
                modifier = Modifier.padding(horizontal = 30.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Clears the file, preview, URL, token, failure flag and capture time before
                // shooting again. With the URL blank, location refresh becomes possible again, and
                // shoot fetches a fresh fix for the new photo.
                YxjOutlineButton(
                    text = "重拍",
                    modifier = Modifier.width(120.dp),
                    onClick = {
                        pendingPhotoFile.value?.delete()
                        previewBitmap.value = null
                        photoUrl.value = ""
                        photoReceiptToken.value = ""
                        submitFailed.value = false
                        pendingPhotoFile.value = null
                        photoCapturedAt.longValue = 0L
                        shoot(
                            scope,
                            context,
                            lifecycleSession,
                            evidencePageActive,
                            evidenceQueueError,
                            locating,
                            uploading,
                            submitting,
                            type,
                            cameraPerm,
                            lat,
                            lng,
                            locationCapturedAt,
                            locationAccuracyMeters,
                            locationIsMock,
                            photoCapturedAt,
                            takePhoto,
                            pendingPhotoFile
                        )
                    }
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // 当前位置
        Card(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = YxjColor.bgPaper),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            Row(Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.LocationOn, contentDescription = null, modifier = Modifier.size(18.dp), tint = YxjColor.primary)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text("当前位置", color = YxjColor.textSecondary, fontSize = 10.sp)
                    val locationText = when {
                        // Coordinates show only when DriverLocation.hasRealCoordinate accepts
                        // them, formatted to six decimals, so 31.2304 shows as "31.230400".
                        DriverLocation.hasRealCoordinate(lat.doubleValue, lng.doubleValue) ->
                            "%.6f, %.6f".format(lat.doubleValue, lng.doubleValue)
                        locating.value -> "定位中..."
                        else -> "未获取精确定位"
                    }
                    Text(locationText, color = YxjColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                when {
                    // A spinner while locating. The refresh button only appears when no preview,
                    // file or URL exists, the same condition refreshLocation checks, so tapping it
                    // never hits the bound-photo message.
                    locating.value -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    previewBitmap.value == null && pendingPhotoFile.value == null && photoUrl.value.isBlank() -> OutlinedButton(
                        onClick = LocationRefreshAction(
                            scope, context, previewBitmap, pendingPhotoFile, photoUrl, locating, lat, lng,
                            locationCapturedAt, locationAccuracyMeters, locationIsMock
                        ),
                        modifier = Modifier.widthIn(min = 112.dp).heightIn(min = 48.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = YxjColor.primary),
                        border = BorderStroke(1.dp, YxjColor.primary),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp)
                    ) { Text("重新定位") }
                    else -> Text("已绑定照片", color = YxjColor.success, fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // 备注
        OutlinedTextField(
            value = remark.value,
            onValueChange = { remark.value = it },
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
            label = { Text("备注") },
            maxLines = 4,
            minLines = 2
        )

        Spacer(Modifier.height(16.dp))

        // 货到付款状态核对中或失败时的提示
        if (type == "delivery" && (codPreloading.value || codPreloadFailed.value)) {
            // Shown while the COD check runs or after it failed. Because of the else-if, the
            // confirmation card and amount fields stay hidden until the check succeeds.
            Card(
                modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
                shape = RoundedCornerShape(10.dp)
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(
                        if (codPreloading.value) "正在核对货到付款状态" else "货到付款状态核对失败",
                        color = YxjColor.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (codPreloading.value) "核对完成后才可提交送达凭证"
                        else "当前禁止提交送达，请重新核对，避免漏收现金货款",
                        color = YxjColor.textSecondary,
                        fontSize = 12.sp
                    )
                    // The retry button appears only after a failure, not while loading, so a
                    // second request cannot start over a running one.
                    if (codPreloadFailed.value) {
                        Spacer(Modifier.height(10.dp))
                        // Receives the retry key holder whose int value keys the preload effect
                        // above.
                        YxjOutlineButton(
                            text = "重新核对货到付款",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = ReloadKeyIncrement(codPreloadRetryKey)
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        } else if (codRequired.value) {
            // 货到付款单 — 显式二次确认卡片，点开等于"我已收到现金"
            Card(
                modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().clickable { codConfirmed.value = !codConfirmed.value },
                colors = CardDefaults.cardColors(containerColor = if (codConfirmed.value) Color(0xFFE8F8EF) else Color(0xFFFFF3E0)),
                shape = RoundedCornerShape(10.dp)
            ) {
                // Tapping the card toggles the confirmation; the check mark and green background
                // reflect codConfirmed.
                Row(Modifier.padding(14.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (codConfirmed.value) "✅" else "⬜", fontSize = 22.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // A null due amount shows "-" instead of a number.
                        Text("货到付款 · 应收现金 ¥${codRequiredAmount.value ?: "-"}", color = YxjColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (codConfirmed.value) "已确认收到现金货款" else "点此确认: 我已向客户收到现金货款",
                            color = YxjColor.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Editing the amount clears the validation error at once, so the field leaves its
            // error state until the next submit check.
            OutlinedTextField(
                value = codReceivedAmountText.value,
                onValueChange = {
                    codReceivedAmountText.value = it
                    codReceiptValidationError.value = null
                },
                modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                label = { Text("实收金额") },
                supportingText = {
                    Text(codReceiptValidationError.value ?: "默认带入应收金额；仅支持最多两位小数，须与应收一致")
                },
                isError = codReceiptValidationError.value != null,
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            // Optional reference number; it is not validated here and is passed to the submit as
            // entered.
            OutlinedTextField(
                value = codCollectionReference.value,
                onValueChange = { codCollectionReference.value = it },
                modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                label = { Text("收款单号") },
                placeholder = { Text("选填") },
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))
        }

        // 提交
        Box(Modifier.padding(horizontal = 16.dp, vertical = 20.dp).fillMaxWidth()) {
            // Checks run in order and each stops with its own toast: page and session guard, photo
            // presence, trusted fix, COD preload state, COD confirmation, amount check, login.
            YxjGradientButton(
                text = if (submitting.value) "提交中…" else "确认提交",
                onClick = {
                    try {
                        validateEvidenceState(context, lifecycleSession, evidencePageActive)
                        val existingFile = pendingPhotoFile.value
                        // With no URL and no file there is nothing to upload or submit.
                        if (photoUrl.value.isBlank() && existingFile == null) {
                            Toast.makeText(context, "请先拍摄凭证照片", Toast.LENGTH_SHORT).show()
                            return@YxjGradientButton
                        }
                        // Uses photoCapturedAt as the reference time, so the fix must still be
                        // trusted relative to when the photo was taken, not just now.
                        if (!DriverLocation.isTrustedLocationSnapshot(
                                lat.doubleValue,
                                lng.doubleValue,
                                locationCapturedAt.longValue,
                                locationAccuracyMeters.floatValue,
                                locationIsMock.value,
                                photoCapturedAt.longValue
                            )
                        ) {
                            Toast.makeText(context, "照片未绑定可信现场定位，请在现场重新拍摄", Toast.LENGTH_LONG).show(); return@YxjGradientButton
                        }
                        // Blocks delivery while the COD check is pending or failed, so an unknown
                        // COD state cannot pass as "no COD".
                        if (type == "delivery" && (codPreloading.value || codPreloadFailed.value)) {
                            Toast.makeText(context, "送达前必须先核对货到付款状态", Toast.LENGTH_LONG).show(); return@YxjGradientButton
                        }
                        // COD orders need the explicit card confirmation before the amount is even
                        // checked.
                        if (codRequired.value && !codConfirmed.value) {
                            Toast.makeText(context, "货到付款单: 请先勾选确认已收到现金货款", Toast.LENGTH_SHORT).show(); return@YxjGradientButton
                        }
                        // The validated amount from CodReceiptContract goes on to the submit; on
                        // failure the error goes into the field and a toast, and nothing is sent.
                        // Non-COD submits pass null.
                        val codReceivedAmount = if (codRequired.value) {
                            val codValidation = CodReceiptContract.validate(codRequiredAmount.value, codReceivedAmountText.value)
                            if (!codValidation.isValid) {
                                codReceiptValidationError.value = codValidation.error
                                Toast.makeText(
                                    context,
                                    codValidation.error,
                                    Toast.LENGTH_LONG
                                ).show()
                                return@YxjGradientButton
                            }
                            codReceiptValidationError.value = null
                            codValidation.amount
                        } else {
                            null
                        }
                        // 提交前确认登录仍有效，再生成本次动作的 requestId
                        val uid = TokenStore.uid
                        // A non-positive uid is treated the same as being logged out, since the
                        // request id below is keyed on it.
                        if (!TokenStore.isLoggedIn() || uid <= 0L) {
                            Toast.makeText(context, "登录状态已变化，请重新登录后操作", Toast.LENGTH_LONG).show(); return@YxjGradientButton
                        }
                        // Only "delivery" keeps its own action; pickup, signature, exception and
                        // any unknown type all use "pickup".
                        val actionType = if (type == "delivery") "delivery" else "pickup"
                        // Built from uid, taskId and actionType before the branch, and passed to
                        // evidenceUploadSubmit on the submit path.
                        val reqId = com.syrania.youxiaojiang.driver.data.offline.OnlineActionRequestIdStore.getOrCreate(context, uid, taskId, actionType)
                        // The photo exists only as a local file. This tap only uploads it;
                        // evidenceUploadSubmit is not called on this branch.
                        if (photoUrl.value.isBlank() && existingFile != null) {
                            // 照片尚未上传：先上传
                            submitting.value = true
                            scope.launch {
                                // The action is built with the page, session and photo holders and
                                // invoked at once inside the launched coroutine.
                                EvidenceUploadAction(
                                    context, lifecycleSession, evidencePageActive, existingFile, taskId, type,
                                    photoCapturedAt, submitting, submitFailed, photoUrl, photoReceiptToken, uploading,
                                    evidenceQueueError
                                )()
                            }
                        } else {
                            // Set before launching so a second tap is disabled in the same frame.
                            submitting.value = true
                            scope.launch {
                                // Receives the request id, the stored fix, capture time, URL and
                                // token, the remark, the COD amount and reference, and the busy
                                // flags it must clear.
                                evidenceUploadSubmit(
                                    reqId, context, lifecycleSession, taskId, type, uid, actionType, nav,
                                    evidencePageActive, lat, lng, locationAccuracyMeters, locationCapturedAt,
                                    locationIsMock, photoCapturedAt, photoUrl, photoReceiptToken, remark,
                                    codReceivedAmount, codRequired, codCollectionReference, submitting,
                                    pendingPhotoFile, uploading, evidenceQueueError
                                )
                            }
                        }
                    } catch (e: OfflineQueueStateException) {
                        showEvidenceError(context, evidenceQueueError, e)
                    }
                },
                enabled = (photoUrl.value.isNotBlank() || pendingPhotoFile.value != null) && !submitting.value && !uploading.value
            )
        }
    }
}

/**
 * Checks the page flag first, so a result arriving after the page closed reports "页面已关闭" without
 * touching the queue; callers catch OfflineQueueStateException and pass it to showEvidenceError.
 */
internal fun validateEvidenceState(
    context: Context,
    session: DriverAccountSession?,
    activeState: MutableState<Boolean>
) {
    // The flag becomes false only through the page's disposable, so any callback or coroutine that
    // outlives the screen stops here.
    if (!activeState.value) {
        throw OfflineQueueAccountChangedException("页面已关闭，凭证已保留，请重新进入")
    }
    PendingEvidenceQueue.validate(context, session)
}

/**
 * Stores the message for the retry banner and shows the same text as a toast; a null message uses
 * a fallback that says the record is kept.
 */
internal fun showEvidenceError(
    context: Context,
    errorState: MutableState<String?>,
    error: OfflineQueueStateException
) {
    errorState.value = error.message ?: "凭证处理失败，原记录已保留，请重试"
    Toast.makeText(context, errorState.value, Toast.LENGTH_LONG).show()
}

// Leaving is blocked while work is running; a captured but unsaved photo asks for confirmation first.
internal fun requestLeave(
    context: Context,
    navController: NavController,
    isSaving: MutableState<Boolean>,
    isSending: MutableState<Boolean>,
    isLocating: MutableState<Boolean>,
    photoCapturedAt: MutableLongState,
    showLeaveConfirm: MutableState<Boolean>
) {
    // Any running upload, submit or location request blocks leaving, so a coroutine never writes
    // results for a page the user has just left.
    if (isSaving.value || isSending.value || isLocating.value) {
        Toast.makeText(context, "正在处理凭证，请稍候再返回", Toast.LENGTH_SHORT).show()
        return
    }
    // A positive capture time means a photo is bound but not submitted, so the user must confirm
    // before it is lost.
    if (photoCapturedAt.longValue > 0) {
        showLeaveConfirm.value = true
    } else {
        navController.popBackStack()
    }
}

/**
 * Both launchers must be registered before this runs. The camera opens only after a
 * fulfillment-grade fix has been stored, so every photo has a fix taken just before it.
 */
internal fun shoot(
    scope: CoroutineScope,
    context: Context,
    session: DriverAccountSession?,
    evidenceActive: MutableState<Boolean>,
    errorState: MutableState<String?>,
    isLocating: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    isSending: MutableState<Boolean>,
    type: String,
    cameraPerm: ManagedActivityResultLauncher<String, Boolean>,
    lat: MutableDoubleState,
    lng: MutableDoubleState,
    locationCapturedAt: MutableLongState,
    locationAccuracyMeters: MutableFloatState,
    locationIsMock: MutableState<Boolean>,
    photoCapturedAt: MutableLongState,
    takePhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingFileState: MutableState<File?>
) {
    // Guard failures are reported and end the call here, because nothing else catches them on this
    // path.
    try {
        validateEvidenceState(context, session, evidenceActive)
    } catch (error: OfflineQueueStateException) {
        showEvidenceError(context, errorState, error)
        return
    }
    // Silently ignores taps while any work runs, in case a click lands before the disabled state
    // recomposes.
    if (isLocating.value || isSaving.value || isSending.value) return

    // A precise on-site fix is required before the camera opens.
    scope.launch {
        // Set around the request so the shooting area shows "正在获取定位…" and leaving is refused
        // during the fix.
        isLocating.value = true
        // Any exception from the location call is treated like no fix.
        val location = runCatching { DriverLocation.currentPreciseLocation(context) }.getOrNull()
        isLocating.value = false
        // A missing fix, or one DriverLocation.isFulfillmentLocation rejects, stops before
        // anything is written, so the previously stored fix stays unchanged.
        if (location == null || !DriverLocation.isFulfillmentLocation(location)) {
            Toast.makeText(context, "未获取到精确定位，请留在现场开启定位后重试", Toast.LENGTH_LONG).show()
            return@launch
        }

        // Stores all five parts of the snapshot together, since the camera callback and submit
        // check them as one unit.
        lat.doubleValue = location.latitude
        lng.doubleValue = location.longitude
        locationCapturedAt.longValue = location.time
        locationAccuracyMeters.floatValue = location.accuracy
        locationIsMock.value = LocationCompat.isMock(location)
        // The new fix is not yet bound to a photo; the camera callback sets the capture time once
        // a photo is accepted.
        photoCapturedAt.longValue = 0L

        // With permission already granted the camera opens directly. Otherwise the permission
        // callback re-checks the stored fix before opening it.
        val hasCam = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCam) {
            shootWithFile(context, type, ShootPhotoHandler(takePhotoLauncher, pendingFileState))
        } else {
            cameraPerm.launch(Manifest.permission.CAMERA)
        }
    }
}

// The location stays bound to the current photo: it is only refreshed while no photo or address is set.
internal suspend fun refreshLocation(
    context: Context,
    previewBitmap: MutableState<Bitmap?>,
    photoFile: MutableState<File?>,
    address: MutableState<String>,
    gettingLocation: MutableState<Boolean>,
    capturedLatitude: MutableDoubleState,
    capturedLongitude: MutableDoubleState,
    capturedTime: MutableLongState,
    capturedAccuracy: MutableFloatState,
    captureMock: MutableState<Boolean>,
    showMessage: Boolean
) {
    // The address parameter receives photoUrl here. When any photo state exists the stored fix is
    // kept, and the message appears only for user-triggered refreshes.
    if (previewBitmap.value != null || photoFile.value != null || address.value.isNotBlank()) {
        if (showMessage) {
            Toast.makeText(context, "定位已与当前照片绑定；如需刷新位置，请先重拍", Toast.LENGTH_LONG).show()
        }
        return
    }
    // The flag is cleared even when the request fails, because runCatching turns any exception
    // into a null location.
    gettingLocation.value = true
    val location = runCatching { DriverLocation.currentPreciseLocation(context) }
        .getOrNull()
    gettingLocation.value = false
    // Only a fulfillment-grade fix replaces the stored values. A failed refresh keeps the previous
    // fix; it does not clear it.
    if (location != null && DriverLocation.isFulfillmentLocation(location)) {
        capturedLatitude.doubleValue = location.latitude
        capturedLongitude.doubleValue = location.longitude
        capturedTime.longValue = location.time
        capturedAccuracy.floatValue = location.accuracy
        captureMock.value = LocationCompat.isMock(location)
    } else if (showMessage) {
        Toast.makeText(context, "未获取到精确定位，请开启精确定位权限后重试", Toast.LENGTH_LONG).show()
    }
}

/**
 * Runs on Dispatchers.IO. Any exception or an incomplete response gives null, so callers see one
 * failure signal.
 */
internal suspend fun uploadImageFile(
    file: File,
    taskId: Long,
    type: String,
    evidenceCapturedAt: Long
): UploadedEvidence? = withContext(Dispatchers.IO) {
    runCatching {
        // The body streams the file as image/jpeg; the form field is "file" and the file's own
        // name is sent as the filename.
        val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, requestFile)
        // The business type prefixes the evidence type, so "pickup" is sent as "driver-pickup";
        // the task id, raw type and capture time follow as text parts.
        val bizType = "driver-$type".toRequestBody("text/plain".toMediaTypeOrNull())
        val responseMap = NetworkModule.uploadApi.uploadImage(
            part,
            bizType,
            taskId.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
            type.toRequestBody("text/plain".toMediaTypeOrNull()),
            evidenceCapturedAt.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        )
        // Missing keys or non-string values become empty strings after trimming.
        val url = (responseMap["url"] as? String)?.trim().orEmpty()
        val receiptToken = (responseMap["receiptToken"] as? String)?.trim().orEmpty()
        // Both the URL and the receipt token must be non-blank; a response with only one counts as
        // a failed upload.
        if (url.isNotBlank() && receiptToken.isNotBlank()) UploadedEvidence(url, receiptToken) else null
    }.getOrNull()
}

/**
 * Creates the target file, wraps it in a content URI under the "<packageName>.fileprovider"
 * authority, which must match a FileProvider declared for this app, and gives both to the callback
 * that launches the camera.
 */
internal fun shootWithFile(
    ctx: Context,
    type: String,
    launch: (Uri, File) -> Unit
) {
    val file = createEvidenceFile(ctx, type)
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    launch(uri, file)
}

private fun createEvidenceFile(ctx: Context, type: String): File {
    // The directory is created on demand under app-private storage. Names combine type and current
    // millis, for example evidence_pickup_1700000000000.jpg.
    val dir = File(ctx.filesDir, "pending_evidence").apply { mkdirs() }
    return File(dir, "evidence_${type}_${System.currentTimeMillis()}.jpg")
}

// Downsamples by powers of two until both sides fit within maxSide.
internal fun decodePreviewBitmap(file: File, maxSide: Int = 1400): Bitmap? {
    // The first pass reads only the dimensions, without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    // A file that cannot be decoded (for example an empty or partial write) reports non-positive
    // bounds and gets no preview.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    // For a 4000x3000 photo and maxSide 1400: at 1 the 4000 width is too large, at 2 the 2000
    // width still is, at 4 the sides are 1000x750, so sampleSize is 4.
    while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide) {
        sampleSize *= 2
    }
    // The second pass decodes the downsampled pixels. BitmapFactory can still return null here if
    // decoding fails.
    return BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sampleSize }
    )
}

/**
 * Turns a submit error into a message prefixed with "送达未完成".
 */
internal fun codDeliveryFailureMessage(error: Throwable): String {
    // Any message mentioning cod (any case), 货到付款, 实收 or 金额 is replaced by one fixed amount-check
    // message, so "COD amount mismatch" becomes the instruction to recheck due and received
    // amounts.
    val message = error.toOfflineSyncErrorMessage()
    // Other errors keep their own text after the prefix, and a blank message becomes the network
    // hint.
    return when {
        message.contains("cod", ignoreCase = true) ||
            message.contains("货到付款") ||
            message.contains("实收") ||
            message.contains("金额") ->
            "送达未完成：实收金额未通过核对，请核对应收、实收金额后重新提交"
        else -> "送达未完成：${message.ifBlank { "请检查网络后重试" }}"
    }
}
