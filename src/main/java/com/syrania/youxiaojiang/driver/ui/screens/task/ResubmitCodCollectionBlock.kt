/*
 * Runs the network side of a COD collection resubmission as a coroutine body. It sends the amount
 * and the trimmed reference under the given request id. The call counts as successful only when
 * CodCollectionResubmissionPolicy accepts the returned task against previousRevision. On any
 * failure other than cancellation it re-reads the task detail and still treats a task the policy
 * accepts as a success. Cancellation is rethrown, and codSubmitting is cleared on every exit path.
 */
package com.syrania.youxiaojiang.driver.ui.screens.task

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.CodCollectionResubmissionPolicy
import com.syrania.youxiaojiang.driver.data.model.CodCollectionResubmissionRequest
import com.syrania.youxiaojiang.driver.data.model.DeliveryTaskDetail
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ResubmitCodCollectionBlock(
    private val taskId: Long,
    private val requestId: String,
    private val amount: BigDecimal,
    private val previousRevision: Int,
    private val ctx: Context,
    private val codReference: MutableState<String>,
    private val showCodResubmission: MutableState<Boolean>,
    private val reloadKey: MutableIntState,
    private val detail: MutableState<DeliveryTaskDetail?>,
    private val codSubmitting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val updated =
                NetworkModule.driverP1Api.resubmitCodCollection(
                    taskId,
                    requestId,
                    CodCollectionResubmissionRequest(
                        codReceivedAmount = amount,
                        codCollectionReference = codReference.value.trim(),
                    ),
                )
            // A response the policy rejects is turned into an exception, so it takes the same
            // recovery path as a network error.
            if (!CodCollectionResubmissionPolicy
                .isAuthoritativeSuccess(updated, previousRevision)
            ) {
                error("服务端未返回新的待核验收款申报")
            }
            Toast.makeText(ctx, "已重新申报，等待财务核验", Toast.LENGTH_LONG).show()
            showCodResubmission.value = false
            // On this path the task is reloaded through reloadKey rather than by setting detail
            // directly.
            reloadKey.intValue += 1
        } catch (error: CancellationException) {
            // This is rethrown so that a cancelled coroutine is not handled as a failed
            // resubmission.
            throw error
        } catch (error: Throwable) {
            // Re-read the task: the resubmission may have been recorded despite the error.
            val latest =
                try {
                    NetworkModule.driverP1Api.taskDetail(taskId)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (ignored: Throwable) {
                    // A failed re-read counts as not recorded, so the policy receives null.
                    null
                }
            if (CodCollectionResubmissionPolicy
                    .isAuthoritativeSuccess(latest?.task, previousRevision)
            ) {
                // The detail that was just fetched is used directly instead of incrementing
                // reloadKey.
                detail.value = latest
                Toast.makeText(ctx, "已重新申报，等待财务核验", Toast.LENGTH_LONG).show()
                showCodResubmission.value = false
            } else {
                // Shows the error message cut to 160 characters, or the fallback text when there
                // is none. The dialog stays open and codRequestId is untouched, so a retry sends
                // the same request id.
                Toast
                    .makeText(
                        ctx,
                        error.message?.take(160) ?: "重新申报失败，请核对后沿用本次请求重试",
                        Toast.LENGTH_LONG,
                    ).show()
            }
        } finally {
            // Runs after success, failure and cancellation, which re-enables reference editing and
            // restores the button label.
            codSubmitting.value = false
        }
    }
}
