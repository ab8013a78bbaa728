/*
 * Loads the multi-order route suggestions once when the screen appears and lists them in the order
 * of their sequence numbers. Three remembered values carry the outcome: loading stays true until
 * the single request ends, then either error or suggestions is set. Each row shows the sequence
 * number, task id and estimated distance and time, and a tap opens that task's delivery detail.
 */
package com.syrania.youxiaojiang.driver.ui.screens.route

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.RouteSuggestion
import com.syrania.youxiaojiang.driver.ui.Routes
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/**
 * 多单路线建议：按建议顺序列出进行中的任务，点一行打开该任务。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MultiOrderRouteScreen(nav: NavController) {
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var suggestions by remember { mutableStateOf<List<RouteSuggestion>>(emptyList()) }

    // The Unit key runs the load once when the screen enters composition; recomposition does not
    // repeat it.
    LaunchedEffect(Unit) {
        // Sorting happens on the client, so suggestions that arrive with sequences 3, 1, 2 are
        // shown as 1, 2, 3.
        runCatching { NetworkModule.driverP3Api.multiSuggest().sortedBy { it.sequence } }
            .onSuccess { suggestions = it }
            .onFailure { error = it.message ?: "加载失败" }
        // Cleared after both success and failure, so the spinner never stays up once the request
        // has ended.
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsMultiOrderRouteScreenKt.titleText,
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }, content = ComposableSingletonsMultiOrderRouteScreenKt.backIcon)
                },
            )
        },
        containerColor = YxjColor.bgPage,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: loading wins over everything, and an error is shown instead of
            // the empty placeholder even though the list is still empty.
            when {
                loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = YxjColor.primary)
                error != null -> YxjEmpty("加载失败", error)
                suggestions.isEmpty() -> YxjEmpty("暂无路线建议", "接单后可在此查看多单顺路规划")
                else -> LazyColumn(
                    Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // taskId must be unique across suggestions, because LazyColumn rejects
                    // duplicate item keys.
                    items(suggestions, key = { it.taskId }) { s ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(YxjColor.bgPaper, RoundedCornerShape(12.dp))
                                .clickable { nav.navigate(Routes.deliveryTaskDetail(s.taskId)) }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("${s.sequence}", color = YxjColor.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                                Text("#${s.taskId}", color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // An estDistance of 3.456 with estTimeMinute 12 gives "约 3.5 km ·
                                // 12 分钟"; either value being null is shown as "-".
                                Text(
                                    "约 ${s.estDistance?.let { "%.1f".format(it) } ?: "-"} km · ${s.estTimeMinute ?: "-"} 分钟",
                                    color = YxjColor.textSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
