package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.runtime.MutableState

// Edits that would push the draft past 4000 characters are ignored.
internal fun draftChangeHandler(draft: MutableState<String>): (String) -> Unit = { text ->
    if (text.length <= 4000) draft.value = text
}
