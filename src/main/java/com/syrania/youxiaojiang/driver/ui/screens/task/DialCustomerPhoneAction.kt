/*
 * Opens the phone dialer with the task's customer number filled in, or shows a short toast when
 * the task has no usable number.
 */
package com.syrania.youxiaojiang.driver.ui.screens.task

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

internal class DialCustomerPhoneAction(
    private val task: DeliveryTask,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        val p = task.customerPhone
        // Null, empty and whitespace-only numbers all take the toast branch.
        if (!p.isNullOrBlank()) {
            val uri = Uri.parse("tel:$p")
            // ACTION_DIAL only opens the dialer, so the user still confirms the call.
            ctx.startActivity(Intent(Intent.ACTION_DIAL, uri))
        } else {
            Toast.makeText(ctx, "暂无联系电话", Toast.LENGTH_SHORT).show()
        }
    }
}
