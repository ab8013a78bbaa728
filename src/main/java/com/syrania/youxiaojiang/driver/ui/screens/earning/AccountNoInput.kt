/*
 * Text-change handler that keeps an account number's letters, digits, dashes and whitespace and
 * stores at most 80 of them.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.runtime.MutableState

internal class AccountNoInput(
    private val accountNoState: MutableState<String>
) : Function1<String, Unit> {
  public override operator fun invoke(value: String) {
    // Keep only letters, digits, dashes and whitespace
    val filtered: StringBuilder = StringBuilder()
    for (ch in value) {
      if (Character.isLetterOrDigit(ch) || ch == '-' || ch.isWhitespace()) {
        filtered.append(ch)
      }
    }
    // Cutting after filtering counts only kept characters: 90 typed with 20 removed stores all 70.
    accountNoState.value = filtered.toString().take(80)
  }
}
