/*
 * Builds a click handler that flips showPw each time it runs.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import androidx.compose.runtime.MutableState

internal fun passwordVisibilityToggle(showPw: MutableState<Boolean>): () -> Unit = { showPw.value = !showPw.value }
