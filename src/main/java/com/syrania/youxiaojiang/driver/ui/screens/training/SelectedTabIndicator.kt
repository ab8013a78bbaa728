/*
 * Draws a 3 dp primary-colored underline under the selected tab, inset 24 dp on each side. It
 * draws nothing when the index has no measured tab position.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

@Composable
internal fun SelectedTabIndicator(selectedIdx: Int, tabPositions: List<TabPosition>) {
    // Skips an index at or past the tab count; for example, index 3 with three positions would
    // otherwise fail on lookup.
    if (selectedIdx < tabPositions.size) {
        TabRowDefaults.SecondaryIndicator(
            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedIdx]).padding(horizontal = 24.dp),
            height = 3.dp,
            color = YxjColor.primary
        )
    }
}
