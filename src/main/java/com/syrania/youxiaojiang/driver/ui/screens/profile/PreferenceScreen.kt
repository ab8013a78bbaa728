/*
 * Builds the driver preference screen: a slider for the maximum order-taking distance, limited to
 * 1–50 km, and a group of notification switches, all held in remembered state inside
 * PreferenceScreen. When the screen opens, a one-time effect re-reads the local sound and
 * vibration flags and fetches the server preference to set the radius. The save button passes the
 * same state objects to SavePreferenceClick, and the saving flag controls the button's label and
 * whether it can be pressed. SectionCard wraps each group in a white card, and SwitchRow and
 * SwitchRowDivider are building blocks for switch content.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.ExperimentalMaterial3Api
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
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
import com.syrania.youxiaojiang.driver.data.store.DriverNotificationPreferenceStore
import com.syrania.youxiaojiang.driver.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.launch

/**
 * 偏好设置页：
 *   - 接单范围滑块 + 通知开关
 *   - 一次性"保存设置"
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreferenceScreen(nav: NavController) {
    // Captured here only so the save handler receives a context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts at 10 km until the server preference arrives; saved to the server with the switches.
    val maxDistance = remember { mutableStateOf(10f) }
    // Read synchronously so the switches show stored values on the first frame, before the effect
    // below reads them again.
    val notifySound = remember { mutableStateOf(DriverNotificationPreferenceStore.soundEnabled()) }
    val notifyVibrate = remember { mutableStateOf(DriverNotificationPreferenceStore.vibrateEnabled()) }

    // While true, the button reads "保存中..." and is disabled; the button is enabled again only once
    // the click handler sets it back to false.
    val saving = remember { mutableStateOf(false) }

    // Unit key runs this once when the screen enters composition, re-reading both flags and
    // overwriting the values read above, then loading the order radius from the server preference.
    LaunchedEffect(Unit) {
        // This runs in the remembered scope, not the effect's own scope; both are cancelled when
        // the screen leaves composition.
        scope.launch {
            notifySound.value = DriverNotificationPreferenceStore.soundEnabled()
            notifyVibrate.value = DriverNotificationPreferenceStore.vibrateEnabled()
            // Any failure is swallowed, so the radius stays at 10 km. An out-of-range server value
            // is clamped to the slider range: 80 becomes 50 and 0 becomes 1.
            runCatching { NetworkModule.driverP2Api.preference() }
                .onSuccess { maxDistance.value = it.maxDistanceKm.toFloat().coerceIn(1f, 50f) }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("偏好设置") }, navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)) },
        containerColor = YxjColor.bgPage
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
            SectionCard("接单范围") {
                // toInt truncates, so a slider value of 12.7 is shown as 12 公里.
                Text("最大接单距离：${maxDistance.value.toInt()} 公里", color = YxjColor.textPrimary, fontSize = 13.sp)
                // No steps are set, so the value moves continuously and can be fractional when it
                // is saved.
                Slider(value = maxDistance.value, onValueChange = { maxDistance.value = it }, valueRange = 1f..50f)
            }
            SectionCard("通知设置") {
                // The MutableState holders themselves are passed, so the switch content can write
                // the values that the save click later reads.
                PreferenceScreenSwitchesContent(notifySound, notifyVibrate)
            }
            Spacer(Modifier.height(20.dp))
            Box(Modifier.padding(horizontal = 14.dp)) {
                // 保存中按钮变灰不可点，防止连点重复保存
                YxjGradientButton(
                    text = if (saving.value) "保存中..." else "保存设置",
                    // Saves radius and switches to the server, then keeps the server's flags locally.
                    onClick = SavePreferenceClick(scope, saving, maxDistance, notifySound, notifyVibrate, context),
                    enabled = !saving.value
                )
            }
        }
    }
}

@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Horizontal padding of 14 dp matches the save button's box, so the cards and the button line
    // up.
    Card(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp).fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            // The content runs in this Column's scope, so its children stack below the title and
            // the 10 dp gap.
            content()
        }
    }
}

@Composable
internal fun SwitchRow(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = YxjColor.textPrimary, fontSize = 13.sp)
        // The weighted spacer takes up all leftover width, which pushes the switch to the right
        // edge whatever the label length.
        Spacer(Modifier.weight(1f))
        // The row keeps no state of its own, so the caller's onChange must update value or the
        // switch will not move.
        Switch(checked = value, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = YxjColor.primary))
    }
}

@Composable
internal fun SwitchRowDivider() {
    // Draws a 1 dp full-width line in the divider colour at 60% opacity, for placing between
    // switch rows.
    Box(Modifier.fillMaxWidth().height(1.dp).background(YxjColor.divider.copy(alpha = 0.6f)))
}
