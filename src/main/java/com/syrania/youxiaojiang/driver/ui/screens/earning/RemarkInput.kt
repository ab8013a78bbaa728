/*
 * Text-change handler that stores the typed remark in the shared state, keeping at most 300
 * characters.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.runtime.MutableState

internal class RemarkInput(
    private val remarkState: MutableState<String>
) : Function1<String, Unit> {
  public override operator fun invoke(it: String) {
    remarkState.value = it.take(300)
  }
}
