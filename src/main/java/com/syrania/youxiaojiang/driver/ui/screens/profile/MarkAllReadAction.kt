/*
 * Renders the "mark all read" text button, which runs the mark-all-read operation in the given
 * coroutine scope and shows a toast with the outcome. The caller shares the markingAllRead flag,
 * which switches the button label to a busy text while the operation runs. The reload callback
 * refreshes the list through the shared machine, tab index and load state.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 「全部已读」按钮：处理中显示"处理中"、禁用态用次级灰。 */
class MarkAllReadAction(
    private val canMarkAllRead: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val markingAllRead: MutableState<Boolean>,
    private val machine: DriverMessageLoadStateMachine,
    private val tabIdx: MutableState<Int>,
    private val loadState: MutableState<DriverMessageLoadState>
) {
    @Composable
    operator fun RowScope.invoke() {
        TextButton(
            onClick = {
                scope.launch(Dispatchers.Main.immediate) {
                    markingAllRead.value = true
                    // The first lambda supplies the success result value. The second reloads the
                    // current tab's messages. The returned flag picks the toast text.
                    val success = processDriverMessagesMarkAllRead(
                        { MarkAllReadSucceeded() },
                        {
                            reloadDriverMessages(machine, tabIdx, loadState)
                        }
                    )
                    Toast.makeText(
                        ctx,
                        if (success) "全部已读" else "全部已读操作失败，请稍后重试",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The flag is lowered only after the toast, so the busy label stays up for the
                    // whole operation.
                    markingAllRead.value = false
                }
            },
            enabled = canMarkAllRead
        ) {
            // The label follows markingAllRead while the color follows canMarkAllRead, so a
            // disabled button shows the hint color.
            Text(
                text = if (markingAllRead.value) "处理中" else "全部已读",
                fontSize = 12.sp,
                color = if (canMarkAllRead) YxjColor.primary
                        else YxjColor.textHint
            )
        }
    }
}
