/*
 * Shows this device's location-tracking status for the signed-in account as a card. The card
 * recomposes whenever the shared monitor's state flow emits, and narrows that state to the current
 * session's owner and generation. A locally remembered clock lets the status text age without a
 * new emission, and the card adds the last confirmed report time and an optional refresh button.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.service.displayText
import com.syrania.youxiaojiang.driver.service.driverTrackingMonitor
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

@Composable
fun TrackingStatusCard(onSync: (() -> Unit)? = null) {
    val state by driverTrackingMonitor.state.collectAsState()
    val session = TokenStore.captureSession()
    // The session is captured on every recomposition, so a change of owner or generation selects a
    // different account's state on the next emission.
    val trackingState = state.forAccount(session.ownerUid, session.generation)
    // Survives recomposition and is written only by the effect below, so displayText compares
    // against this value rather than the live time.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever trackingState changes, which cancels any pending delay and resets the
    // clock.
    LaunchedEffect(trackingState) {
        now.longValue = System.currentTimeMillis()
        // Example: sample at 1,000 ms and now 50,000 ms gives a delay of 71,001 ms, while an
        // already stale sample clamps to 1 ms.
        if (trackingState.running && trackingState.sampleAtMillis > 0L) {
            // Refresh the clock once the latest sample has aged past two minutes.
            delay((trackingState.sampleAtMillis + 120_001L - now.longValue).coerceIn(1L, 130_001L))
            // Only one refresh runs per state, and the clock then holds until trackingState
            // changes.
            now.longValue = System.currentTimeMillis()
        }
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = YxjColor.bgPaperWarm),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(text = trackingState.displayText(now.longValue), fontWeight = FontWeight.SemiBold, color = YxjColor.textPrimary)
            Text("这里显示本机定位服务状态，接单在线状态以服务端为准", fontSize = 12.sp, color = YxjColor.textSecondary)
            // A value of zero means no report yet, so the line is hidden.
            if (trackingState.reportedAtMillis > 0L) {
                Text(
                    "上次上报确认 ${DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.CHINA).format(Date(trackingState.reportedAtMillis))}",
                    fontSize = 12.sp,
                    color = YxjColor.textSecondary,
                )
            }
            if (onSync != null) TextButton(onClick = onSync) { Text("刷新态势") }
        }
    }
}
