/*
 * Holds a tab's key and label, with separate icons for its selected and unselected states.
 */
package com.syrania.youxiaojiang.driver.ui.screens.main

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabItem(
    val key: String,
    val label: String,
    val selected: ImageVector,
    val unselected: ImageVector
)
