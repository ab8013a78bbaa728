package com.syrania.youxiaojiang.driver.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/** Main action button on the brand gradient; grey and inert when disabled. */
@Composable
fun YxjGradientButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val fill = if (enabled) Brush.horizontalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)) else SolidColor(YxjColor.divider)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(fill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) YxjColor.White else YxjColor.textHint, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Secondary action button with a brand-coloured outline. */
@Composable
fun YxjOutlineButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        border = BorderStroke(1.dp, YxjColor.primary),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = YxjColor.primary),
    ) { Text(text, fontSize = 14.sp) }
}

/** Section heading with an optional grey note at the right. */
@Composable
fun YxjSectionTitle(title: String, subtitle: String? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(width = 3.dp, height = 14.dp).clip(RoundedCornerShape(2.dp)).background(YxjColor.primary))
        Spacer(Modifier.width(8.dp))
        Text(title, color = YxjColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (subtitle != null) Text(subtitle, color = YxjColor.textHint, fontSize = 12.sp)
    }
}

/** Empty or failed state: glyph, title, hint and an optional action button. */
@Composable
fun YxjEmpty(
    title: String,
    hint: String? = null,
    glyph: String = "📭",
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(glyph, fontSize = 40.sp, color = YxjColor.textHint)
        Text(title, color = YxjColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        if (!hint.isNullOrBlank()) Text(hint, color = YxjColor.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        if (actionText != null && onAction != null) YxjOutlineButton(actionText, onClick = onAction)
    }
}

/** Small spinner with a grey caption. */
@Composable
fun YxjLoading(text: String = "加载中…") {
    Row(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(18.dp), color = YxjColor.primary, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = YxjColor.textSecondary, fontSize = 13.sp)
    }
}

/** Coloured pill for a task status: pending, ongoing, delivered or cancelled (others shown as is). */
@Composable
fun YxjStatusBadge(status: String) {
    val (label, color) = when (status) {
        "pending" -> "待取件" to YxjColor.statusPending
        "ongoing" -> "配送中" to YxjColor.statusOngoing
        "delivered" -> "已送达" to YxjColor.statusDelivered
        "cancelled" -> "已取消" to YxjColor.statusCancelled
        else -> status to YxjColor.textSecondary
    }
    Text(
        label,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}
