package com.syrania.youxiaojiang.driver.ui.screens.plaza

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DriverDistanceText
import com.syrania.youxiaojiang.driver.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

// Task card composable for the plaza tab, and small helpers that write values
// into the screen's state holders.
@Composable
private fun PlazaTaskCard(
    task: DeliveryTask,
    dispatchLocked: Boolean,
    onGrab: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = YxjColor.bgPaper),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to "#" plus the id when orderNo is null, so the header is never
                // blank.
                Text(
                    task.orderNo ?: "#${task.id}",
                    color = YxjColor.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer takes all free width, pushing the distance text to the right
                // edge.
                Spacer(Modifier.weight(1f))
                Text(
                    DriverDistanceText.display(task.distanceKm),
                    color = YxjColor.primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            // With no createTime this line is skipped entirely, and the gap below the header
            // collapses to the two spacers (6dp + 10dp).
            task.createTime?.let {
                Text(it, color = YxjColor.textHint, fontSize = 10.sp)
            }
            Spacer(Modifier.height(10.dp))

            // 取货点
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decorative only, since the text below names the point. The tint (warning for
                // pickup, hot for delivery) is what tells the two pins apart.
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = YxjColor.warning,
                )
                Spacer(Modifier.width(4.dp))
                // The weight lets the address take the remaining width beside the fixed icon, and
                // maxLines = 1 keeps a long address to a single line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        task.pickupAddress ?: "取货地址",
                        color = YxjColor.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    Text("取货", color = YxjColor.textHint, fontSize = 10.sp)
                }
            }
            Row(modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null,
                    modifier = Modifier.size(12.dp), tint = YxjColor.textHint)
            }
            // 送达点
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = YxjColor.hot,
                )
                Spacer(Modifier.width(4.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        task.deliveryAddress ?: "送达地址",
                        color = YxjColor.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    Text("送达", color = YxjColor.textHint, fontSize = 10.sp)
                }
            }

            // 货物信息
            Spacer(Modifier.height(10.dp))
            // Joins only the parts that are present. Weight 500 and value 2000 give "燃料 · 500kg ·
            // 货值¥2000"; with both null it is just the description, or "燃料".
            Text(
                buildString {
                    append(task.goodsDesc ?: "燃料")
                    task.goodsWeight?.let { append(" · ${it}kg") }
                    task.goodsValue?.let { append(" · 货值¥$it") }
                },
                color = YxjColor.textSecondary,
                fontSize = 11.sp,
            )

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("预估收入", color = YxjColor.textSecondary, fontSize = 10.sp)
                    // A null reward shows "¥0.00". A non-null value is printed as-is with no
                    // rounding, so its format is whatever the model holds.
                    Text(
                        "¥${task.estimatedReward ?: "0.00"}",
                        color = YxjColor.hot,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The label switches to "待入驻" while locked, but onGrab is wired in both states, so
                // the caller must check the lock before acting on a grab.
                YxjGradientButton(
                    text = if (dispatchLocked) "待入驻" else "立即抢单",
                    onClick = onGrab,
                    modifier = Modifier.width(120.dp).height(40.dp),
                )
            }
        }
    }
}

/**
 * These setters only assign the value. Composables that read the state recompose when it changes.
 */
private fun setIntState(state: MutableIntState, v: Int) { state.intValue = v }
/**
 * Null is a valid value here, so the state can hold three values: true, false, or unset.
 */
private fun setBooleanState(state: MutableState<Boolean?>, v: Boolean?) { state.value = v }
private fun setStringState(state: MutableState<String>, v: String) { state.value = v }
private fun setIdSetState(state: MutableState<Set<Long>>, v: Set<Long>) { state.value = v }
private fun setTaskListState(state: MutableState<List<DeliveryTask>>, v: List<DeliveryTask>) { state.value = v }
private fun setTaskState(state: MutableState<DeliveryTask?>, v: DeliveryTask?) { state.value = v }
