/*
 * Builds the driver's main frame: a Scaffold with a four-tab bottom bar, an always-present scan
 * button and a content area that shows one tab screen at a time. The selected tab key lives in
 * saveable state seeded from initialTab. Bar taps and the plaza screen's callback write that key,
 * and the when block in the content area reads it to pick the screen. On first composition a
 * one-shot effect asks the server for online status and, together with the precise-location
 * permission, decides whether the location service runs. Navigation elsewhere goes through the
 * passed NavController, and onLogout is handed only to the "mine" tab.
 */
package com.syrania.youxiaojiang.driver.ui.screens.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.service.DriverLocation
import com.syrania.youxiaojiang.driver.service.LocationService
import com.syrania.youxiaojiang.driver.ui.Routes
import com.syrania.youxiaojiang.driver.ui.screens.earning.EarningCenterScreen
import com.syrania.youxiaojiang.driver.ui.screens.me.MeTabScreen
import com.syrania.youxiaojiang.driver.ui.screens.ongoing.OngoingTaskTabScreen
import com.syrania.youxiaojiang.driver.ui.screens.plaza.TaskPlazaTabScreen
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/**
 * 司机端主框 — 4 tab 底部导航 + "扫一扫" FAB。
 *
 * 4 tab：
 * 1. 任务广场（指南针图标）
 * 2. 进行中（卡车图标）
 * 3. 我的收入（钱包图标）
 * 4. 我的（人像图标）
 *
 * FAB（primary 色）"扫一扫"，所有 tab 均可点：
 * - 点击 → 进 Scan(mode="lookup") 屏
 *
 * FAB 形状：
 * - 尺寸 52×52，裁成圆形
 * - 始终显示
 *
 * 进入默认 tab：可通过 initialTab 指定。
 */
@Composable
fun MainScreen(
    nav: NavController,
    logoutInFlight: Boolean = false,
    initialTab: String? = null,
    onLogout: () -> Unit,
) {
    // Read here during composition because the coroutine in LaunchedEffect cannot read composition
    // locals; the effect uses it for the permission check and the service calls.
    val context = LocalContext.current

    // List order sets the left-to-right order of the bar, and each key must match a branch of the
    // when block below or that tab shows nothing.
    val tabs = listOf(
        TabItem("plaza", "任务广场", Icons.Filled.Explore, Icons.Outlined.Explore),
        TabItem("ongoing", "进行中", Icons.Filled.LocalShipping, Icons.Outlined.LocalShipping),
        TabItem("earning", "我的收入", Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet),
        TabItem("mine", "我的", Icons.Filled.Person, Icons.Outlined.Person),
    )

    // 进入默认 tab：initialTab 命中 tabs 列表时用，否则回退 plaza
    val defaultTab = initialTab?.takeIf { t -> tabs.any { it.key == t } } ?: "plaza"
    // Keyed on defaultTab, so a different resolved initialTab resets the selection; otherwise the
    // choice survives recomposition and saved-state restore. For example, initialTab "earning"
    // opens on the income tab, while a later tap on "mine" persists until defaultTab changes.
    val current = rememberSaveable(defaultTab) { mutableStateOf(defaultTab) }

    // 进入主框时查询在线状态：在线且有精确定位权限则启动位置服务；
    // 否则停止位置服务，在线但缺权限时再主动下线。查询失败则什么都不做。
    LaunchedEffect(Unit) {
        // runCatching keeps a network or parse exception from escaping the effect.
        val statusResult = runCatching { NetworkModule.driverP1Api.status() }
        // On failure nothing is started or stopped, so the location service keeps whatever state
        // it already had.
        if (statusResult.isFailure) return@LaunchedEffect
        val resp = statusResult.getOrNull()
        // The response is read as an untyped map; a non-map response, a missing key or a
        // non-Boolean value all yield isOnline = false. For example, {"isOnline": "true"} as a
        // string stops the service but does not call goOffline.
        val snapshot = resp as? Map<*, *>
        val isOnline = snapshot?.get("isOnline") as? Boolean ?: false
        val canKeepLocationReporting = DriverLocation.hasPrecisePermission(context)
        if (isOnline && canKeepLocationReporting) {
            // Each service call is wrapped separately, so a failure to start or stop is swallowed
            // rather than crashing the screen.
            runCatching { LocationService.start(context.applicationContext) }
        } else {
            runCatching { LocationService.stop(context.applicationContext) }
            // Only a driver the server reports as online is sent offline; an offline driver just
            // has the service stopped.
            if (isOnline) {
                // 在线但缺精确定位权限，主动下线。
                runCatching { NetworkModule.driverP1Api.goOffline() }
            }
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = Color.White,
                tonalElevation = 8.dp,
            ) {
                tabs.forEach { item ->
                    val isSelected = current.value == item.key
                    // Tapping the already-selected tab writes the same key again, so the shown
                    // screen does not change.
                    NavigationBarItem(
                        selected = isSelected,
                        onClick = { current.value = item.key },
                        icon = {
                            Icon(
                                imageVector = if (isSelected) item.selected else item.unselected,
                                contentDescription = item.label,
                                modifier = Modifier.size(24.dp),
                            )
                        },
                        label = {
                            Text(
                                text = item.label,
                                fontSize = 11.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = YxjColor.primary,
                            selectedTextColor = YxjColor.primary,
                            indicatorColor = YxjColor.primaryLight.copy(alpha = 0.25f),
                            unselectedIconColor = YxjColor.textSecondary,
                            unselectedTextColor = YxjColor.textSecondary,
                        ),
                    )
                }
            }
        },
        floatingActionButton = {
            // FAB：所有 tab 都显示，进入 lookup 模式的扫码页
            FloatingActionButton(
                onClick = { nav.navigate(Routes.scan("lookup")) },
                containerColor = YxjColor.primary,
                contentColor = Color.White,
                modifier = Modifier.size(52.dp).clip(CircleShape),
            ) {
                // The camera glyph is drawn as text, not a vector icon, so its size follows
                // fontSize.
                Text(text = "📷", fontSize = 22.sp)
            }
        },
        containerColor = YxjColor.bgPage,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The plaza screen gets a callback that switches the selection to "ongoing"; the other
            // screens can leave this frame only through nav.
            when (current.value) {
                "plaza" -> TaskPlazaTabScreen(nav, { current.value = "ongoing" })
                "ongoing" -> OngoingTaskTabScreen(nav)
                "earning" -> EarningCenterScreen(nav)
                "mine" -> MeTabScreen(nav, onLogout)
            }
        }
    }
}
