/*
 * Sends a reply to the selected rating. It reads the target and text from shared state, rejects
 * blank text with a toast, and then posts the reply in the given scope. On success it clears the
 * target and runs the supplied reload on the summary and ratings states. On failure it toasts the
 * error message.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverRating
import com.syrania.youxiaojiang.driver.data.model.RatingsSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RatingsSendReplyAction(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val replyTargetDelegate: MutableState<DriverRating?>,
    private val replyTextDelegate: MutableState<String>,
    private val summaryDelegate: MutableState<RatingsSummary?>,
    private val ratingsDelegate: MutableState<List<DriverRating>>,
    private val reload: suspend (MutableState<RatingsSummary?>, MutableState<List<DriverRating>>) -> Unit,
): () -> Unit {
    override fun invoke() {
        // With no rating selected there is nothing to reply to, so the call does nothing.
        val target = replyTargetDelegate.component1() ?: return
        val text = replyTextDelegate.component1()

        if (text.isBlank()) {
            Toast.makeText(ctx,"请输入回复",Toast.LENGTH_SHORT).show()
            return
        }
        // Toasts and state writes after the reply run on the main thread.
        scope.launch(Dispatchers.Main.immediate) {
            // runCatching turns any exception thrown by the request into a failed Result instead
            // of letting it escape the coroutine.
            val result: Result<DriverRating> = runCatching {
                NetworkModule.driverP2Api.replyRating(
                    target.id,
                    mapOf("reply" to replyTextDelegate.component1()),
                )
            }
            if (result.isSuccess) {
                Toast.makeText(ctx, "回复成功", Toast.LENGTH_SHORT).show()
                replyTargetDelegate.component2()(null)
                // Reload runs after the target is cleared, and only when the reply succeeded.
                reload(summaryDelegate, ratingsDelegate)
            }
            result.onFailure { e ->
                Toast.makeText(ctx, "回复失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
