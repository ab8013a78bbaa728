/*
 * Holds one reusable composable lambda that draws the "later" button label inside a row.
 */
package com.syrania.youxiaojiang.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppUpdateHostKt {
    internal val laterButtonText: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }
}
