/*
 * Shows a card listing whether the permissions needed for taking orders are granted, with a
 * location-reporting switch and buttons to open settings and to re-check. Grants are read through
 * ContextCompat into a list remembered per refresh key. The refresh text and the re-check action
 * are both handed that key, and a new key value makes the list be read again. The reporting flag
 * lives in locOn and is passed to LocationToggleAction together with the context.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/**
 * True only when the permission is granted at this moment; denied and never-requested permissions
 * both give false.
 */
private fun granted(ctx: Context, permission: String) =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

/**
 * 权限与定位健康卡：列出接单所需权限的授予情况，可开关定位上报、去系统设置、重新校验离线队列。
 */
@Composable
fun PermissionHealthCard() {
    val ctx = LocalContext.current
    // Its value means nothing in itself; only a change matters, because a change invalidates the
    // remembered list.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Starts false whenever the card enters composition; LocationToggleAction is the only code
    // here that is given it to change.
    val locOn = remember { mutableStateOf(false) }
    // Re-read whenever the key changes (刷新 / 重新校验).
    val items = remember(refreshKey.intValue) {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so notifications count as
        // granted there, and the item is optional in any case.
        listOf(
            PermissionHealthItem("精确定位", granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)),
            PermissionHealthItem("相机", granted(ctx, Manifest.permission.CAMERA)),
            PermissionHealthItem(
                "通知",
                Build.VERSION.SDK_INT < 33 || granted(ctx, Manifest.permission.POST_NOTIFICATIONS),
                required = false,
            ),
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(YxjColor.bgWhite)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("权限与定位", fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                "刷新",
                color = YxjColor.primary,
                fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = RefreshKeyIncrement(refreshKey)),
            )
        }
        items.forEach { item ->
            Row(modifier = Modifier.padding(top = 6.dp)) {
                Text(
                    if (item.required) item.label else "${item.label}（可选）",
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    if (item.granted) "已开启" else "未开启",
                    fontSize = 13.sp,
                    color = when {
                        // Granted shows success, a missing required permission shows hot and a
                        // missing optional one stays in secondary text, so a denied notification
                        // permission does not look like an error.
                        item.granted -> YxjColor.success
                        item.required -> YxjColor.hot
                        else -> YxjColor.textSecondary
                    },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("定位上报", fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = LocationToggleAction(ctx, this, locOn)) {
                Text(if (locOn.value) "停止上报" else "开始上报")
            }
        }
        Row {
            TextButton(onClick = OpenSettingsFromCardAction(ctx)) { Text("去设置") }
            TextButton(onClick = PermissionHealthRefreshAction(ctx, refreshKey)) { Text("重新校验") }
        }
    }
}
