/*
 * Renders the resubmit button's text, showing a progress label instead while codSubmitting is
 * true.
 */
package com.syrania.youxiaojiang.driver.ui.screens.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ResubmitButtonLabel(codSubmitting: MutableState<Boolean>) {
    Text(if (codSubmitting.value) "提交中…" else "重新申报")
}
