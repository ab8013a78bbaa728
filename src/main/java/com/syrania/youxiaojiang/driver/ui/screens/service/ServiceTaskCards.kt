/*
 * Draws the Compose cards for service orders, each order arriving as a raw key/value map read
 * through the blank-as-missing text helper and the mLong and mMoney readers. HallCard and MineCard
 * both start with the shared summary block and sit inside the same white card frame. HallCard
 * offers a single grab button. MineCard picks the next step from the order status and reports it
 * as an action string plus the order id, which the caller interprets. Schedule availability and
 * photo-evidence queue state decide whether each step appears as a button, a disabled button with
 * a reason, a rephoto button or a plain note.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.data.model.ServiceActionAvailability
import com.syrania.youxiaojiang.driver.data.model.ServiceCodStageContract
import com.syrania.youxiaojiang.driver.data.model.ServiceScheduleContract
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/**
 * Yields null for a missing key, a null value or text that is blank after toString, so "  "
 * becomes null while a number like 0 becomes "0".
 */
private fun Map<String, Any?>.text(key: String): String? = this[key]?.toString()?.takeIf { it.isNotBlank() }

/**
 * Only these statuses get a display label; MineCard shows any other status as its raw value.
 */
private val statusTexts = mapOf(
    "accepted" to "已接单，待出发", "on_the_way" to "已出发", "arrived" to "已到达",
    "quoted" to "已报价", "in_service" to "服务中", "finished" to "已完工", "completed" to "已完成",
)

/** The shared top of both cards: title, number, appointment, address, skills and amount. */
@Composable
private fun ColumnScope.ServiceOrderSummary(o: Map<String, Any?>, statusText: String?) {
    Row {
        // Weight 1f lets the title take the free width, which pushes the status label to the right
        // edge.
        Text(o.text("title") ?: "上门服务", Modifier.weight(1f), color = YxjColor.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        statusText?.let { Text(it, color = YxjColor.primary, fontSize = 12.sp) }
    }
    // Falls back from orderNo to id and then to empty text, so an order with neither shows a bare
    // "#".
    Text("#" + (o.text("orderNo") ?: o.text("id").orEmpty()), color = YxjColor.textSecondary, fontSize = 11.sp)
    // The appointment line is drawn only when appointmentText returns text for the given start and
    // end.
    ServiceScheduleContract.appointmentText(o.text("appointmentStart"), o.text("appointmentEnd"))?.let {
        Text("预约 $it", color = YxjColor.textPrimary, fontSize = 13.sp)
    }
    o.text("address")?.let { Text(it, color = YxjColor.textPrimary, fontSize = 13.sp) }
    ServiceScheduleContract.skillText(o.text("skills"))?.let { Text("技能：$it", color = YxjColor.textSecondary, fontSize = 12.sp) }
    // The amount line is left out when mMoney finds no value under totalAmount.
    mMoney(o, "totalAmount")?.let { Text("金额 ¥${it.toPlainString()}", color = YxjColor.hot, fontSize = 13.sp) }
}

@Composable
private fun ServiceCard(content: @Composable ColumnScope.() -> Unit) {
    // The bottom padding is the gap between cards stacked in the screen's list.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) { Column(Modifier.padding(14.dp), content = content) }
}

@Composable
private fun AvailabilityButton(label: String, availability: ServiceActionAvailability, enabled: Boolean, onClick: () -> Unit) {
    // The button needs both the caller's flag and the schedule availability, so a busy screen
    // disables it even inside an open window.
    Button(onClick = onClick, enabled = enabled && availability.enabled, modifier = Modifier.fillMaxWidth()) { Text(label) }
    // The reason is shown whenever availability carries one, whether or not the button is enabled.
    availability.reason?.let { Text(it, color = YxjColor.warning, fontSize = 12.sp) }
}

/** A hall order: grabbing opens only inside the appointment's grab window. */
@Composable
internal fun HallCard(o: Map<String, Any?>, enabled: Boolean, onGrab: (Long) -> Unit) {
    // With no id the grab button stays disabled, and the click handler does nothing.
    val id = mLong(o, "id")
    ServiceCard {
        ServiceOrderSummary(o, null)
        mMoney(o, "driverReward")?.let { Text("服务收入 ¥${it.toPlainString()}", color = YxjColor.success, fontSize = 12.sp) }
        Spacer(Modifier.height(8.dp))
        AvailabilityButton(
            "抢单",
            ServiceScheduleContract.grabAvailability(o.text("appointmentStart"), o.text("appointmentEnd")),
            enabled && id != null,
        ) { id?.let(onGrab) }
    }
}

/**
 * One of my orders with the next step its status allows. A start/finish photo still in the
 * offline queue replaces its button with a note; a failed one offers a rephoto.
 */
@Composable
internal fun MineCard(
    o: Map<String, Any?>,
    enabled: Boolean,
    startEvidence: ServiceEvidenceActionState,
    finishEvidence: ServiceEvidenceActionState,
    onAction: (String, Long) -> Unit
) {
    // An order without an id renders no card at all, since every action needs the id.
    val id = mLong(o, "id") ?: return
    val status = o.text("status").orEmpty()
    val cod = o.text("payMethod") == "cod"
    // Only a real Boolean true counts as collected; a string "true" or a missing value counts as
    // not collected.
    val codCollected = o["codCollected"] == true
    // One availability result gates depart, arrive and the photo steps, computed from status,
    // appointment window and the departure and arrival times.
    val workflow = ServiceScheduleContract.workflowAvailability(
        status, o.text("appointmentStart"), o.text("appointmentEnd"), o.text("departedAt"), o.text("arrivedAt"),
    )
    // For example a FAILED start photo shows a rephoto button that reports "rephoto_start", while
    // NONE shows a button gated by the workflow that reports "start".
    @Composable
    fun evidenceStep(label: String, action: String, state: ServiceEvidenceActionState) = when (state) {
        ServiceEvidenceActionState.PENDING -> Text("$label 已保存，等待自动同步", color = YxjColor.warning, fontSize = 12.sp)
        ServiceEvidenceActionState.FAILED -> OutlinedButton(onClick = { onAction("rephoto_$action", id) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("重拍$label") }
        ServiceEvidenceActionState.NONE -> AvailabilityButton("拍摄$label", workflow, enabled) { onAction(action, id) }
    }
    ServiceCard {
        ServiceOrderSummary(o, statusTexts[status] ?: status)
        o.text("customerName")?.let { Text("顾客 $it ${o.text("customerPhone").orEmpty()}", color = YxjColor.textSecondary, fontSize = 12.sp) }
        // COD orders get a stage line built from codStage, the collected flag and the total
        // amount.
        if (cod) Text(ServiceCodStageContract.stageText(o.text("codStage"), codCollected, mMoney(o, "totalAmount")), color = YxjColor.textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Statuses without a branch here, such as "completed", get no action button.
            when (status) {
                "accepted" -> AvailabilityButton("出发", workflow, enabled) { onAction("depart", id) }
                "on_the_way" -> AvailabilityButton("到达打卡", workflow, enabled) { onAction("arrive", id) }
                "arrived", "quoted" -> {
                    // The quote button follows only the busy flag, not the schedule availability,
                    // so the driver can quote again after an earlier quote.
                    OutlinedButton(onClick = { onAction("quote", id) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
                        Text(if (status == "quoted") "修改报价" else "报价")
                    }
                    // The start photo is offered both before and after a quote exists.
                    evidenceStep("服务前凭证", "start", startEvidence)
                }
                "in_service" -> evidenceStep("服务后凭证", "finish", finishEvidence)
                "finished" -> {
                    // A finished COD order first asks for the cash report; once canDriverReport
                    // returns false the completion step appears instead.
                    if (cod && ServiceCodStageContract.canDriverReport(o.text("codStage"), codCollected)) {
                        Button(onClick = { onAction("collect", id) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("申报现金实收") }
                    } else {
                        Button(onClick = { onAction("complete", id) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("顾客验收完成") }
                    }
                }
            }
        }
    }
}
