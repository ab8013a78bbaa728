/*
 * Shows two labelled switch rows separated by a divider, each bound to a caller-owned boolean
 * state that the row reads for display and writes back when toggled.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.PreferenceScreenSwitchesContent(
    notifySound: MutableState<Boolean>,
    notifyVibrate: MutableState<Boolean>
) {
    // remember keeps one callback instance across recompositions.
    SwitchRow(
        label = "接单提示音",
        value = notifySound.value,
        onChange = remember { { checked: Boolean -> notifySound.value = checked } }
    )
    SwitchRowDivider()
    SwitchRow(
        label = "接单震动",
        value = notifyVibrate.value,
        onChange = remember { { checked: Boolean -> notifyVibrate.value = checked } }
    )
}
