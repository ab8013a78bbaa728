/*
 * Text-change handler that stores the typed account name in the shared state, keeping at most 80
 * characters.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.runtime.MutableState

internal class AccountNameInput(
    private val accountNameState: MutableState<String>
) : Function1<String, Unit> {
  public override operator fun invoke(it: String) {
    accountNameState.value = it.take(80)
  }
}
