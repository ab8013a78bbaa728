/*
 * Draws one tab per TAB_TYPES entry and marks the one whose index equals tabIdx as selected and
 * bold. Clicking a different tab updates the index, restarts the machine with that tab's key and
 * publishes the machine's new state to the UI.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 顶部 Tab 行：切换消息类型时重新开始加载，选中项加粗。 */
class TabsContent(
    private val tabIdx: MutableState<Int>,
    private val machine: DriverMessageLoadStateMachine,
    private val loadState: MutableState<DriverMessageLoadState>
) {
    @Composable
    operator fun invoke() {
        TAB_TYPES.forEachIndexed { i, opt ->
            Tab(
                selected = tabIdx.value == i,
                onClick = {
                    if (tabIdx.value != i) {
                        tabIdx.value = i
                        machine.begin(opt.key)
                        loadState.value = machine.state
                    }
                },
                text = {
                    Text(
                        text = opt.label,
                        fontSize = 13.sp,
                        fontWeight = if (tabIdx.value == i) FontWeight.Bold else FontWeight.Medium
                    )
                }
            )
        }
    }
}
