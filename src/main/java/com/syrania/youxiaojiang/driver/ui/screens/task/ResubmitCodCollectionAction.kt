/*
 * Starts a COD collection resubmission once the user confirms it. It first checks that the stored
 * request id normalizes and that the task has a positive COD amount. If either check fails, it
 * warns, closes the dialog and increments reloadKey without calling the server. Otherwise it sets
 * codSubmitting and launches ResubmitCodCollectionBlock in the given scope. The block receives the
 * same shared states, so it can close the dialog, trigger reloads, update detail and clear the
 * submitting flag.
 */
package com.syrania.youxiaojiang.driver.ui.screens.task

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask
import com.syrania.youxiaojiang.driver.data.model.DeliveryTaskDetail
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResubmitCodCollectionAction(
    private val resubmissionTask: DeliveryTask,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val codRequestId: MutableState<String>,
    private val showCodResubmission: MutableState<Boolean>,
    private val reloadKey: MutableIntState,
    private val codSubmitting: MutableState<Boolean>,
    private val taskId: Long,
    private val previousRevision: Int,
    private val codReference: MutableState<String>,
    private val detail: MutableState<DeliveryTaskDetail?>,
) : () -> Unit {
    override fun invoke() {
        val requestId = DriverRequestId.normalize(codRequestId.value)
        val amount = resubmissionTask.codAmount
        // A zero amount is rejected as well as a negative one: 0.00 has signum 0.
        if (requestId == null || amount == null || amount.signum() <= 0) {
            Toast.makeText(ctx, "收款任务状态已变化，请刷新后重试", Toast.LENGTH_LONG).show()
            showCodResubmission.value = false
            reloadKey.intValue += 1
        } else {
            // This is set before the launch, so reference edits are blocked and the label changes
            // at once; the block's finally resets it.
            codSubmitting.value = true
            scope.launch(
                block =
                    ResubmitCodCollectionBlock(
                        taskId,
                        requestId,
                        amount,
                        previousRevision,
                        ctx,
                        codReference,
                        showCodResubmission,
                        reloadKey,
                        detail,
                        codSubmitting,
                    ),
            )
        }
    }
}
