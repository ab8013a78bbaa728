/*
 * Callback for reply input changes: writes each new value into the shared reply text state, after
 * truncation.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class RatingsReplyTextListener(
    private val replyTextDelegate: MutableState<String>,
): (String) -> Unit {
    override fun invoke(it: String) {
        // Reply text is capped at 200 characters.
        replyTextDelegate.component2()(it.take(200))
    }
}
