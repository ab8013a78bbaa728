/*
 * Builds the driver's me tab: a profile header, today's figures with the average rating, a column
 * of entry rows, the permission card and a logout button guarded by a dialog. Profile text is read
 * from TokenStore directly on each composition, while the service phone, the rating and today's
 * stats live in remembered states filled by launched effects. The stats effect restarts whenever
 * statsReloadKey changes; the retry button is handed that key. The effect moves statsState from
 * LOADING to DATA or ERROR after checking the figures. onLogout is reached only through the
 * dialog's confirm action.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.store.OfficialContactStore
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.ui.Routes
import com.syrania.youxiaojiang.driver.ui.components.YxjOutlineButton
import com.syrania.youxiaojiang.driver.ui.screens.home.OpenSettingsAction
import com.syrania.youxiaojiang.driver.ui.screens.home.PermissionHealthCard
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/**
 * 我的 Tab：个人信息、今日数据、平均评分、调度电话、各功能入口、权限健康卡与退出登录。
 */
@Composable
fun MeTabScreen(nav: NavController, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    // Seeded from the cached number so the phone row has text before the first effect runs its
    // load.
    val servicePhone = remember { mutableStateOf(OfficialContactStore.cachedServicePhone(ctx)) }
    val avgRating = remember { mutableStateOf<Double?>(null) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    // Only changes matter; each new value restarts the stats effect.
    val statsReloadKey = remember { mutableIntStateOf(0) }
    val statsState = remember { mutableStateOf(DriverStatsPanelState.LOADING) }
    val stats = remember { mutableStateOf<ValidatedDriverTodayStat?>(null) }

    // Runs once per entry; the phone and rating loads are called in order in one coroutine.
    LaunchedEffect(Unit) {
        loadServicePhone(ctx, servicePhone)
        loadAvgRating(avgRating)
    }
    LaunchedEffect(statsReloadKey.intValue) {
        // Reset first so a retry shows the loading text instead of the previous error.
        statsState.value = DriverStatsPanelState.LOADING
        // A failed request becomes null here, as does a response without today, and both end as
        // ERROR.
        val today = runCatching { NetworkModule.driverApi.stats().today }.getOrNull()
        // All four figures must be present and not negative; anything else is shown as an error.
        val valid = today?.let { t ->
            val orders = t.orderCount
            val delivered = t.deliveredCount
            val mileage = t.mileageKm
            val income = t.income
            // For example 5 orders, 3 delivered, 12.4 km and 86.0 income pass; a null mileage or
            // an income of -1.0 gives null and the error row with a retry.
            if (orders != null && delivered != null && mileage != null && income != null &&
                orders >= 0 && delivered >= 0 && mileage >= 0.0 && income >= 0.0
            ) ValidatedDriverTodayStat(orders, delivered, mileage, income) else null
        }
        // Written before statsState, so by the time DATA is set the checked figures are already in
        // place.
        stats.value = valid
        statsState.value = if (valid != null) DriverStatsPanelState.DATA else DriverStatsPanelState.ERROR
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(YxjColor.bgPage)
            .verticalScroll(rememberScrollState()),
    ) {
        // 个人信息
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to 司机 when no name is stored; the avatar shows the first character of
            // whichever name is used.
            val name = TokenStore.name ?: "司机"
            Box(
                modifier = Modifier.size(52.dp).clip(CircleShape).background(Color.White.copy(0.25f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(name.take(1), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // A missing work number shows a dash, and a missing phone shows an empty line.
                Text("工号 ${TokenStore.getWorkNo() ?: "—"}", color = Color.White.copy(0.85f), fontSize = 12.sp)
                Text(TokenStore.phone ?: "", color = Color.White.copy(0.85f), fontSize = 12.sp)
            }
        }

        // 今日数据 + 平均评分
        Column(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(YxjColor.bgWhite)
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("今日数据", fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // One decimal, e.g. 4.86 shows as 平均评分 4.9; a null rating shows 暂无评分.
                Text(
                    avgRating.value?.let { "平均评分 ${"%.1f".format(it)}" } ?: "暂无评分",
                    color = YxjColor.hot,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            when (statsState.value) {
                DriverStatsPanelState.LOADING -> Text("加载中…", color = YxjColor.textSecondary, fontSize = 12.sp)
                DriverStatsPanelState.ERROR -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("今日数据加载失败", color = YxjColor.hot, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = IncrementStatsReloadKey(statsReloadKey)) { Text("重试") }
                }
                // DATA is only set together with a non-null stats value, so this null check is
                // just a guard.
                DriverStatsPanelState.DATA -> stats.value?.let { s ->
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        StatCell("接单", "${s.orderCount}")
                        StatCell("已送达", "${s.deliveredCount}")
                        // Mileage keeps one decimal and income two, so 12.36 km shows as 12.4 km
                        // and 86.5 as ¥86.50.
                        StatCell("里程", "${"%.1f".format(s.mileageKm)} km")
                        StatCell("收入", "¥${"%.2f".format(s.income)}")
                    }
                }
            }
        }

        // 功能入口
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(YxjColor.bgWhite),
        ) {
            MeRow("收益中心", OpenEarningCenter(nav))
            MeRow("我的评价", OpenRatings(nav))
            MeRow("消息通知", OpenDriverMessage(nav))
            MeRow("在线客服", OpenDriverSupportChat(nav))
            // The label reads the phone state on each recomposition, so a loaded number replaces
            // the cached one here; the dial action gets the same state.
            MeRow("调度电话 ${servicePhone.value}", DialServicePhone(ctx, this, servicePhone))
            MeRow("历史订单", OpenHistoryOrder(nav))
            // This row navigates inline to the order list route instead of through a named action.
            MeRow("我的配货任务") { nav.navigate(Routes.orderList()) }
            MeRow("上门服务", OpenServiceTasks(nav))
            MeRow("多单路线", OpenMultiRoute(nav))
            MeRow("订单热力图", OpenHeatmap(nav))
            MeRow("骑手等级", OpenDriverLevel(nav))
            MeRow("安全与培训", OpenSafetyTraining(nav))
            MeRow("接单偏好", OpenPreference(nav))
            MeRow("系统权限设置", OpenSettingsAction(ctx))
            MeRow("关于与更新", OpenAboutUpdate(nav))
        }

        // The card keeps its own remembered refresh key and location flag, which reset whenever
        // the card leaves and re-enters composition.
        Box(Modifier.padding(12.dp)) { PermissionHealthCard() }

        // The button only opens the dialog; logging out waits for its confirm.
        YxjOutlineButton(
            text = "退出登录",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).fillMaxWidth(),
            onClick = ShowLogoutDialog(showLogoutDialog),
        )
        Spacer(Modifier.height(24.dp))
    }

    // Shown only while the flag is true; dismissing, cancelling and confirming are all given the
    // same flag.
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = DismissLogoutDialog(showLogoutDialog),
            confirmButton = {
                TextButton(onClick = ConfirmLogout(onLogout, showLogoutDialog)) {
                    Text("退出", color = YxjColor.hot, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = DismissLogoutDialog(showLogoutDialog)) { Text("取消") } },
            title = { Text("确认退出登录?") },
            text = { Text("退出后需要重新登录才能接单") },
        )
    }
}

@Composable
private fun StatCell(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = YxjColor.textPrimary)
        Text(label, fontSize = 11.sp, color = YxjColor.textSecondary)
    }
}

/**
 * The whole row is the click target, with a chevron as the only trailing mark.
 */
@Composable
private fun MeRow(label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 14.sp, color = YxjColor.textPrimary, modifier = Modifier.weight(1f))
        Text("›", fontSize = 16.sp, color = YxjColor.textHint)
    }
}
