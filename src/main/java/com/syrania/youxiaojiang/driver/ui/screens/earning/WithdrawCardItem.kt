/*
 * Draws a withdrawal card with an amount field, a fill-all link and a line showing the available
 * balance. All state comes from the caller as three MutableState holders, and the card writes back
 * only to the amount input. Typing goes through amountInputChanged, and the link goes through
 * withdrawAllClicked, which copies the balance rounded down to two places. The balance line rounds
 * half-up for display, so for 10.005 it shows 10.01 while the link fills 10.00.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Declared on LazyItemScope, so it can only be called from a lazy list's item content.
 */
@Composable
internal fun LazyItemScope.WithdrawCardItem(
    amountInputState: MutableState<String>,
    availableState: MutableState<BigDecimal?>,
    balanceErrorState: MutableState<String?>
) {
  Card(modifier = Modifier.padding(14.dp).fillMaxWidth(), shape =
      RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor =
      Color.White), elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
    Column(modifier = Modifier.padding(16.dp)) {
      // Reading the three states here makes any change to amount, balance or error recompose the
      // card.
      val amountText = amountInputState.value
      val available = availableState.value
      val balanceError = balanceErrorState.value
      Text(text = "提现金额", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
      Spacer(modifier = Modifier.height(8.dp))
      // Remembered without keys, so the handler stays bound to the holder given on first
      // composition; the Decimal keyboard only suggests a layout, and the filter is what limits
      // the characters.
      OutlinedTextField(value = amountText, onValueChange =
          remember { amountInputChanged(amountInputState) }, modifier = Modifier.fillMaxWidth(),
          label = { Text(text = "请输入提现金额") }, prefix =
          { Text(text = "¥") }, singleLine = true, keyboardOptions
          = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors =
          OutlinedTextFieldDefaults.colors(
            focusedBorderColor = YxjColor.Primary,
            focusedLabelColor = YxjColor.Primary,
          ))
      Spacer(modifier = Modifier.height(8.dp))
      Row {
        // Also remembered without keys, so the click keeps the holders from the first composition.
        Text(text = "全部提现", modifier =
            Modifier.clickable(onClick = remember { withdrawAllClicked(availableState, amountInputState) }),
            color = YxjColor.Primary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.weight(1.0f))
        // Show the balance once loaded, otherwise the load error or a loading hint
        val availText = if (available != null)
            "可提现 ¥${available.setScale(2, RoundingMode.HALF_UP)}" else if (balanceError.isNullOrBlank()) "正在读取余额" else balanceError
        // A loaded balance of 12.3 shows as ¥12.30; a null balance shows the error text, or the
        // loading hint when that error is null or blank.
        Text(text = availText, color = YxjColor.TextHint, fontSize = 11.sp)
      }
    }
  }
}

/**
 * Returns a handler that drops every character other than digits and dots, with no length limit,
 * so "1,2a.5" becomes "12.5" and "1.2.3" is stored unchanged.
 */
internal fun amountInputChanged(amountInputState: MutableState<String>): (String) -> Unit = { text ->
    amountInputState.value = text.filter { it.isDigit() || it == '.' }
}

/** Fills the whole loaded balance; does nothing before the balance is known. */
internal fun withdrawAllClicked(
    availableState: MutableState<BigDecimal?>,
    amountInputState: MutableState<String>,
): () -> Unit = {
    availableState.value?.let { amountInputState.value = it.setScale(2, RoundingMode.DOWN).toPlainString() }
}
