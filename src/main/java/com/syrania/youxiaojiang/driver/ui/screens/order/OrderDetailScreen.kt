/*
 * Shows one order's details and offers status-dependent action buttons. A LaunchedEffect keyed on
 * orderId and reloadKey runs load(), which fetches the order map from
 * NetworkModule.orderApi.detail. It then sets the loading, order, notFound and loadError states,
 * which the Scaffold body reads on each recomposition. The body draws a spinner while loading,
 * then a not-found or failure view with a retry button when there is no order. Otherwise it shows
 * cards built from the map, reading fallback keys, and buttons chosen by the status string.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.ui.components.YxjLoading
import com.syrania.youxiaojiang.driver.ui.state.LatestRequestGate
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.CancellationException

/** 订单详情 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(orderId: Long, nav: NavController) {
    // The context is captured once and later used by the button lambdas for toasts and the dial
    // intent.
    val context = LocalContext.current
    // Starts true so the first frame shows the spinner before the effect has had a chance to run.
    var loading by remember { mutableStateOf(true) }
    // Holds the raw response map; null means still loading, not found, or failed, and the flags
    // below tell those cases apart.
    var order by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The null-order view picks its headline from notFound, and shows loadError only when that is
    // set.
    var notFound by remember { mutableStateOf(false) }
    // Used only as an effect key: the retry button bumps it, for example from 0 to 1, which
    // restarts load().
    var reloadKey by remember { mutableStateOf(0) }
    // When true, this disables the primary action buttons below.
    var busy by remember { mutableStateOf(false) }
    // Remembered so every load() call begins and checks its tokens against the same gate across
    // recompositions.
    val loadGate = remember { LatestRequestGate() }

    // Only the most recent request may update the screen state
    suspend fun load() {
        // The token is taken before state is reset, so an earlier order never stays visible while
        // a reload is in flight.
        val token = loadGate.begin()
        loading = true
        order = null
        loadError = null
        notFound = false
        try {
            // This suspends; if the effect's keys change, the coroutine is cancelled here.
            val response = NetworkModule.orderApi.detail(orderId)
            if (loadGate.isCurrent(token)) {
                // A response that fails this check is treated as not found rather than as an
                // error, so no message line is shown.
                if (OrderDetailLoadPolicy.hasAuthoritativeOrder(response)) {
                    order = response
                } else {
                    notFound = true
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect stops the coroutine instead of being caught
            // below and reported as a load failure.
            throw e
        } catch (t: Throwable) {
            if (loadGate.isCurrent(token)) {
                // An error classified as not-found shows the not-found view, with no error text.
                if (OrderDetailLoadPolicy.isExplicitNotFound(t)) {
                    notFound = true
                } else {
                    // The message is cut to 80 characters to keep the detail line short; a
                    // throwable with no message gets the fixed failure text.
                    loadError = t.message?.take(80) ?: "订单读取失败"
                }
            }
        } finally {
            // Only the current request clears loading, so a superseded call cannot hide the
            // spinner while a newer load is still running.
            if (loadGate.isCurrent(token)) loading = false
        }
    }
    // Runs on first composition and again whenever orderId or reloadKey changes; the previous run
    // is cancelled first.
    LaunchedEffect(orderId, reloadKey) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("订单详情") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = YxjColor.primary,
                    navigationIconContentColor = Color.White,
                    titleContentColor = androidx.compose.ui.graphics.Color.White,
                )
            )
        }
    ) { inner ->
        if (loading) {
            // The early return skips the rest of the content lambda while loading.
            Box(Modifier.padding(inner), contentAlignment = Alignment.TopStart) { YxjLoading() }
            return@Scaffold
        }
        val data = order
        // Reached after loading with no order, either because the order was not found or because
        // the load failed.
        if (data == null) {
            Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (notFound) "订单不存在或已删除" else "订单读取失败",
                        color = if (notFound) YxjColor.textSecondary else YxjColor.warning,
                    )
                    // Only the generic failure branch sets loadError, so this second line appears
                    // just for those failures.
                    loadError?.let { message ->
                        Spacer(Modifier.height(8.dp))
                        Text(message, color = YxjColor.textSecondary, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Bumping the key re-triggers the LaunchedEffect, which resets the state and
                    // fetches again.
                    Button(onClick = { reloadKey++ }) { Text("重新加载") }
                }
            }
            return@Scaffold
        }

        // The response may wrap the order in an "order" field
        val info = (data["order"] as? Map<*, *>)?.mapKeys { it.key.toString() } ?: data
        // A missing status defaults to "pending", which selects the first button group below.
        val status = info["status"]?.toString() ?: "pending"
        // Falls back to the route's orderId when the response has no order number.
        val orderNo = info["orderNo"]?.toString() ?: orderId.toString()
        // The first non-null of the three keys wins; if all are missing, the line is empty.
        val receiver = (info["receiverName"] ?: info["consigneeName"] ?: info["name"])?.toString() ?: ""
        val phone = (info["receiverPhone"] ?: info["consigneePhone"] ?: info["phone"])?.toString() ?: ""
        val province = info["province"]?.toString(); val city = info["city"]?.toString()
        // The detail address likewise takes the first non-null of three keys.
        val district = info["district"]?.toString(); val fullAddr = info["address"]?.toString()
            ?: info["detailAddr"]?.toString() ?: info["addressDetail"]?.toString()
        // Null and blank parts are dropped and the rest joined with spaces, so "A", "", "C" and a
        // null give "A C".
        val full = listOfNotNull(province, city, district, fullAddr).filter { it.isNotBlank() }.joinToString(" ")
        // Shown as the raw toString of whichever key is present; the card is omitted when this is
        // blank.
        val amount = (info["totalAmount"] ?: info["payAmount"])?.toString() ?: ""
        val remark = info["remark"]?.toString() ?: ""

        Column(
            Modifier.padding(inner).fillMaxSize().background(YxjColor.bgPage)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(Modifier.height(12.dp))
            Card(
                Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // The status is shown as the raw string, not mapped to a label.
                Text("订单号 $orderNo")
                Text(status)
            }
            Spacer(Modifier.height(10.dp))
            Card(
                Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Text(receiver)
                Text(phone)
                Text(full)
                // The dial button appears only with a non-blank phone; ACTION_DIAL opens the
                // dialer with the number filled in and does not place the call.
                if (phone.isNotBlank()) {
                    TextButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                    }) { Text("拨打电话") }
                }
            }
            // The remark card and its spacer are both skipped when the remark is blank.
            if (remark.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Card(
                    Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) { Text(remark) }
            }
            // The amount card follows the same rule as the remark card.
            if (amount.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Card(
                    Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) { Text(amount) }
            }
            Spacer(Modifier.height(16.dp))
            // Matched exactly and case-sensitively; any other value, including unknown ones, falls
            // through to the closed-order text.
            when (status) {
                "pending", "paid" -> {
                    // Like every action button in this block, it shows a short toast and pops
                    // back, without calling the API.
                    Button(
                        onClick = {
                            Toast.makeText(context, "暂不支持该操作", Toast.LENGTH_SHORT).show()
                            nav.popBackStack()
                        },
                        modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth().height(50.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(25.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = YxjColor.statusPending)
                    ) { Text("确认") }
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = {
                            Toast.makeText(context, "暂不支持该操作", Toast.LENGTH_SHORT).show()
                            nav.popBackStack()
                        },
                        modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = androidx.compose.ui.graphics.Color.White,
                            contentColor = YxjColor.primary,
                        ),
                    ) { Text("取消") }
                }
                "ongoing", "picked", "shipping" -> {
                    // For "ongoing", "picked" and "shipping", the labels and colours switch to
                    // delivery actions.
                    Button(
                        onClick = {
                            Toast.makeText(context, "暂不支持该操作", Toast.LENGTH_SHORT).show()
                            nav.popBackStack()
                        },
                        modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth().height(50.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(25.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = YxjColor.statusDelivered)
                    ) { Text("确认送达") }
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = {
                            Toast.makeText(context, "暂不支持该操作", Toast.LENGTH_SHORT).show()
                            nav.popBackStack()
                        },
                        modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth().height(44.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = YxjColor.statusDelivered,
                        ),
                    ) { Text("异常上报") }
                }
                else -> {
                    // No buttons are drawn for statuses outside the two groups; only a centred
                    // text line appears.
                    Box(
                        Modifier.padding(horizontal = 14.dp).fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) { Text("订单已闭环", color = YxjColor.textSecondary, fontSize = 13.sp) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
