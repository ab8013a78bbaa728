/*
 * Wraps the barcode scanner library's ScanContract as a remembered Compose launcher that hands
 * back only the decoded text, and supplies preset ScanOptions for order QR codes. A screen calls
 * rememberScanLauncher during composition, then launches it with defaultScanOptions() from an
 * event handler.
 */
package com.syrania.youxiaojiang.driver.util

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/** 一次性 Composable 扫码入口：传一个回调即得扫码内容文本 */
@Composable
fun rememberScanLauncher(onResult: (String) -> Unit): ManagedActivityResultLauncher<ScanOptions, ScanIntentResult> {
    return rememberLauncherForActivityResult(ScanContract()) { result ->
        // A cancelled scan carries no contents and calls nothing.
        result.contents?.let(onResult)
    }
}

/** 默认扫码选项（订单二维码） */
fun defaultScanOptions(prompt: String = "对准订单二维码扫描"): ScanOptions =
    ScanOptions()
        .setPrompt(prompt)
        .setBeepEnabled(true)
        .setOrientationLocked(true)
        .setCaptureActivity(CaptureActivity::class.java)
