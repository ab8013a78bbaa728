/*
 * Applies each edit of the COD reference text to shared Compose state, ignoring edits while
 * codSubmitting is true.
 */
package com.syrania.youxiaojiang.driver.ui.screens.task

import androidx.compose.runtime.MutableState

internal class CodReferenceChangeHandler(
    private val codSubmitting: MutableState<Boolean>,
    private val codReference: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Input longer than 200 characters is cut, so pasting 250 characters stores the first 200.
        if (!codSubmitting.value) codReference.value = it.take(200)
    }
}
