/*
 * Creates empty Compose text state through a no-argument function object, such as a `remember`
 * initializer.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object WorklistQueryInitializer : () -> MutableState<String> {
    /**
     * Each call returns a new state, so callers never share one query value.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
