/*
 * Puts the bank card form inside a white Card with 14dp horizontal padding, 14dp rounded corners
 * and 2dp elevation, as one item of a lazy list. The four states pass through unchanged, so edits
 * reach the caller's state directly.
 */
package com.syrania.youxiaojiang.driver.ui.screens.earning

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** List item holding the bank card form in a white rounded card. */
@Composable
internal fun LazyItemScope.WithdrawItemContent(
    bankName: MutableState<String>,
    accountName: MutableState<String>,
    accountNo: MutableState<String>,
    remark: MutableState<String>
) {
    androidx.compose.material3.Card(
        Modifier.padding(horizontal = 14F.dp).fillMaxWidth(),
        shape = RoundedCornerShape(14F.dp),
        colors = androidx.compose.material3.CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = androidx.compose.material3.CardDefaults.cardElevation(
            defaultElevation = 2.dp
        )
    ) {
        // A material3 Card gives its content a ColumnScope receiver, which allows this ColumnScope
        // extension to be called here.
        WithdrawCardContent(bankName, accountName, accountNo, remark)
    }
}
