/*
 * Lets a driver scan an order QR code and hands the scanned value to resolveScan for the given
 * action. The action string picks the title and camera prompt. The button opens the scanner
 * through scanLauncher. Its callback normalizes the text, bumps a request counter, marks the
 * screen busy and starts resolveScan in a coroutine. The status text, busy flag and counter live
 * in three remembered MutableState holders shared by this composable and resolveScan, and the scan
 * button stays disabled while the busy flag is set.
 */
package com.syrania.youxiaojiang.driver.ui.screens.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.DriverScanContract
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import com.syrania.youxiaojiang.driver.util.rememberScanLauncher
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(action: String, orderId: Long?, nav: NavController) {
    // Scope tied to this composable, so coroutines started from the scan callback are cancelled
    // when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Kept as MutableState objects, not only as delegated vars, because resolveScan receives the
    // holders themselves and can read and update them after the scan callback has returned.
    val statusMsgState = remember { mutableStateOf<String?>(null) }
    val resolvingState = remember { mutableStateOf(false) }
    val requestEpochState = remember { mutableStateOf(0L) }
    var statusMsg by statusMsgState
    var resolving by resolvingState
    var requestEpoch by requestEpochState

    // Only "pickup" and "deliver" are matched; any other action, including an empty string, falls
    // back to the query title and hint.
    val title = when (action) { "pickup" -> "扫码取件"; "deliver" -> "扫码送达"; else -> "扫码查询" }
    val cameraHint = when (action) {
        "pickup" -> "对准订单二维码 - 确认取件"
        "deliver" -> "对准订单二维码 - 确认送达"
        else -> "对准订单二维码 - 查询订单"
    }
    // May be null when the screen is opened without an order; it is passed to resolveScan
    // unchanged.
    val targetTaskId = orderId

    val scanLauncher = rememberScanLauncher { contents ->
        val normalizedCode = DriverScanContract.normalizeCode(contents)
        // A rejected code only sets the error text: resolving is left as it was and no request is
        // started.
        if (normalizedCode == null) {
            statusMsg = "二维码内容无效，请扫描完整任务号或订单号"
            return@rememberScanLauncher
        }

        // Each accepted scan takes the next epoch, for example 3 becomes 4, and writes it to the
        // shared state before the coroutine starts. resolveScan then gets both its own epoch and
        // the holder with the latest one.
        val currentEpoch = requestEpoch + 1
        requestEpoch = currentEpoch
        resolving = true
        statusMsg = "正在核对配送任务"

        // Passes the holders rather than their current values, so resolveScan writes back to the
        // same state this screen renders.
        coroutineScope.launch {
            resolveScan(currentEpoch, normalizedCode, action, targetTaskId, nav, requestEpochState, statusMsgState, resolvingState)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { nav.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = YxjColor.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().background(YxjColor.bgPage).padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(48.dp))
            Box(
                modifier = Modifier.size(120.dp).background(YxjColor.primaryLight.copy(alpha = 0.3f), RoundedCornerShape(60.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.QrCodeScanner, null, Modifier.size(64.dp), tint = YxjColor.primary)
            }
            Spacer(Modifier.height(24.dp))
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = YxjColor.textPrimary)
            Spacer(Modifier.height(8.dp))
            Text(cameraHint, fontSize = 13.sp, color = YxjColor.textSecondary, textAlign = TextAlign.Center)

            // One box serves both the progress text and error text, with the same styling; it is
            // hidden only while the message is null.
            statusMsg?.let {
                Spacer(Modifier.height(20.dp))
                Box(
                    modifier = Modifier
                        .background(YxjColor.hot.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text(it, fontSize = 12.sp, color = YxjColor.hot)
                }
            }

            // The weighted spacer takes the leftover height, which pushes the scan button to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    scanLauncher.launch(
                        ScanOptions().apply {
                            // Only QR codes are decoded, the camera prompt reuses the on-screen
                            // hint, and no barcode image is kept with the result.
                            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            setPrompt(cameraHint)
                            setBeepEnabled(true)
                            setBarcodeImageEnabled(false)
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !resolving,
                shape = RoundedCornerShape(25.dp),
                colors = ButtonDefaults.buttonColors(containerColor = YxjColor.primary)
            ) {
                // While a request is in progress, the button shows a spinner instead of its label
                // and is also disabled through enabled, so a second scan cannot start.
                if (resolving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White
                    )
                } else {
                    Text("重新扫码", fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
