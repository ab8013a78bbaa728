package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import androidx.core.location.LocationCompat
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.offline.toOfflineSyncErrorMessage
import com.syrania.youxiaojiang.driver.service.DriverLocation
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// The location stays bound to the current photo: it is only refreshed while no photo or address is set.
private suspend fun refreshLocation(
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
    if (previewBitmap.value != null || photoFile.value != null || address.value.isNotBlank()) {
        if (showMessage) {
            Toast.makeText(context, "定位已与当前照片绑定；如需刷新位置，请先重拍", Toast.LENGTH_LONG).show()
        }
        return
    }
    gettingLocation.value = true
    // A thrown lookup is treated the same as no fix, so gettingLocation is always reset.
    val location = runCatching { DriverLocation.currentPreciseLocation(context) }
        .getOrNull()
    gettingLocation.value = false
    // Fixes rejected by isFulfillmentLocation leave the previously captured values unchanged.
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

private suspend fun uploadImageFile(
    file: File,
    taskId: Long,
    type: String,
    evidenceCapturedAt: Long
): UploadedEvidence? = withContext(Dispatchers.IO) {
    // Any exception, including network errors, yields null instead of propagating.
    runCatching {
        val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, requestFile)
        val bizType = "driver-$type".toRequestBody("text/plain".toMediaTypeOrNull())
        val responseMap = NetworkModule.uploadApi.uploadImage(
            part,
            bizType,
            taskId.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
            type.toRequestBody("text/plain".toMediaTypeOrNull()),
            evidenceCapturedAt.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        )
        val url = (responseMap["url"] as? String)?.trim().orEmpty()
        val receiptToken = (responseMap["receiptToken"] as? String)?.trim().orEmpty()
        // Both url and receiptToken are required; a response missing either is treated the same as
        // a failed upload.
        if (url.isNotBlank() && receiptToken.isNotBlank()) UploadedEvidence(url, receiptToken) else null
    }.getOrNull()
}

private fun shootWithFile(
    ctx: Context,
    type: String,
    launch: (Uri, File) -> Unit
) {
    val file = createEvidenceFile(ctx, type)
    // The authority must match the FileProvider authority declared for this app, or getUriForFile
    // throws.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    launch(uri, file)
}

private fun createEvidenceFile(ctx: Context, type: String): File {
    val dir = File(ctx.filesDir, "pending_evidence").apply { mkdirs() }
    // The millisecond timestamp keeps successive shots of one type from overwriting each other.
    return File(dir, "evidence_${type}_${System.currentTimeMillis()}.jpg")
}

// Downsamples by powers of two until both sides fit within maxSide.
private fun decodePreviewBitmap(file: File, maxSide: Int = 1400): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    // The bounds-only pass decodes no pixels; a non-positive size means the file could not be read
    // as an image, so no preview is made.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    // Doubles until both sides fit, e.g. 4000x3000 with maxSide 1400: 2 gives 2000x1500, still too
    // big, so 4 gives 1000x750.
    while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide) {
        sampleSize *= 2
    }
    return BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sampleSize }
    )
}

private fun codDeliveryFailureMessage(error: Throwable): String {
    val message = error.toOfflineSyncErrorMessage()
    return when {
        // Any message mentioning COD or amounts maps to one fixed amount-check prompt; only "cod"
        // ignores case.
        message.contains("cod", ignoreCase = true) ||
            message.contains("货到付款") ||
            message.contains("实收") ||
            message.contains("金额") ->
            "送达未完成：实收金额未通过核对，请核对应收、实收金额后重新提交"
        else -> "送达未完成：${message.ifBlank { "请检查网络后重试" }}"
    }
}
