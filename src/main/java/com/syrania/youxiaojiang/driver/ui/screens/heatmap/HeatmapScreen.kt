/*
 * Shows order hotspot areas as a list of ranked rows. HeatmapScreen keeps a loading flag and the
 * points in remembered state, fills them through loadHeatmapPoints when it enters composition, and
 * shows a spinner, an empty notice or the list. PointsListContent builds the list items from the
 * points state, and HeatmapRow draws one point.
 */
package com.syrania.youxiaojiang.driver.ui.screens.heatmap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.model.HeatmapPoint
import com.syrania.youxiaojiang.driver.ui.components.YxjEmpty
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/**
 * 订单热力图：按单量从高到低列出热点区域。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HeatmapScreen(nav: NavController) {
    // Starts true so the spinner, not the empty notice, shows before the first load.
    val loading = remember { mutableStateOf(true) }
    val points = remember { mutableStateOf<List<HeatmapPoint>>(emptyList()) }

    // Keyed on Unit, so the load runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { loadHeatmapPoints(loading, points) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("订单热力图", fontSize = 17.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = { NavigationIcon(nav) },
            )
        },
        containerColor = YxjColor.bgPage,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Loading is tested first, so the empty notice only shows once loading is false and
            // the list is still empty.
            when {
                loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = YxjColor.primary)
                points.value.isEmpty() -> YxjEmpty("暂无热力数据", "附近暂时没有订单热点")
                else -> LazyColumn(Modifier.fillMaxSize().padding(16.dp), content = PointsListContent(points))
            }
        }
    }
}

/** 一行热点：名次、区域名（无名称时显示坐标）与单量。 */
@Composable
internal fun HeatmapRow(rank: Int, p: HeatmapPoint) {
    Row(
        Modifier.fillMaxWidth().background(YxjColor.bgPaper, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rank comes from the caller; the row only prints it.
        Text("$rank", color = YxjColor.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Points without an area name show their raw coordinates, e.g. 31.2,121.5.
            Text(p.areaName ?: "${p.lat},${p.lng}", color = YxjColor.textPrimary, fontSize = 14.sp)
        }
        Text("${p.count} 单", color = YxjColor.hot, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
