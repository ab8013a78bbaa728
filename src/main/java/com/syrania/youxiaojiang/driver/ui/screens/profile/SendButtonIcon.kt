/*
 * Shows the support chat's send button content: a small spinner in the primary color while a
 * message is being sent, otherwise a send arrow. The arrow is tinted as a hint while the draft is
 * blank and in the primary color once the draft has text.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

@Composable
internal fun SendButtonIcon(sending: MutableState<Boolean>, draft: MutableState<String>) {
    // Both branches read shared state, so the icon recomposes when the sending flag or the draft
    // text changes.
    if (sending.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = YxjColor.primary,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "发送",
            tint = if (draft.value.isBlank()) YxjColor.textHint else YxjColor.primary,
        )
    }
}
