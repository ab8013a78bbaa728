/*
 * Increments the reload counter when clicked, and is disabled while the reading flag is true.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.ReloadButtonSlot(reload: MutableIntState, reading: MutableState<Boolean>) {
    // remember keeps one onClick across recompositions, bound to the first reload state passed in.
    TextButton(onClick = remember<() -> Unit> { { reload.intValue++ } }, enabled = !reading.value) {
        Text("重新读取")
    }
}
