/*
 * Opens the system dialer prefilled with the task's customer phone number when invoked as a click
 * callback.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope

import com.syrania.youxiaojiang.driver.data.model.DeliveryTask

/** 拨打客户电话：系统拨号盘 */
internal class CallCustomerAction(
    private val task: DeliveryTask,
    private val scope: LazyItemScope,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        // A task with no phone number ends the tap silently, with no message to the driver.
        val phone = task.customerPhone ?: return
        // runCatching swallows any exception from startActivity, such as no app handling
        // ACTION_DIAL, so the tap cannot crash the screen.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
    }
}
