/*
 * Adds one lazy list item per support message, each drawn as a bubble and keyed by its id.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

internal fun LazyListScope.messageItems(messages: MutableState<List<SupportMessage>>) {
    items(messages.value, key = { it.id }) { message -> SupportBubble(message) }
}
