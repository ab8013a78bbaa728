/*
 * Shows a warning-tinted card for a task list that failed to load. It tells the driver the last
 * good data is still shown, and a tap asks for a reload by bumping a shared counter.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

@Composable
internal fun LazyItemScope.ServiceTaskErrorItem(
    reloadKey: MutableIntState,
    selectedError: String
) {
    // A tap adds one to reloadKey, for example 3 becomes 4. The card never reloads by itself; the
    // changed value is the signal.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clickable { reloadKey.intValue = reloadKey.intValue + 1 },
        colors = CardDefaults.cardColors(
            containerColor = YxjColor.warning.copy(alpha = 0.12f)
        )
    ) {
        // Appends a fixed note to selectedError saying the previous data is kept and that tapping
        // retries.
        Text(
            text = "$selectedError，当前保留上次成功数据。点此重试",
            modifier = Modifier.padding(12.dp),
            color = YxjColor.warning,
            fontSize = 12.sp
        )
    }
}
