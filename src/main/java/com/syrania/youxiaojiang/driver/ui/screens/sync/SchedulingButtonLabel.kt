/*
 * Builds the button's row content: an in-progress label while the scheduling flag is true,
 * otherwise the action label.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun schedulingButtonLabel(
    scheduling: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(
        if (scheduling.value) "正在安排…" else "安排当前账号补传",
    )
}
