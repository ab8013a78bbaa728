/*
 * Works as a no-argument callback: validates the pending evidence queue, schedules the evidence,
 * location and task-event queues, then increments the shared refresh counter.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import com.syrania.youxiaojiang.driver.data.offline.OfflineQueueStateException
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidenceQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationQueue
import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEventQueue

internal class PermissionHealthRefreshAction(
    private val ctx: Context,
    private val refreshKey: MutableIntState
) : () -> Unit {
    override fun invoke() {
        try {
            // A queue-state exception from validation or any schedule call skips the remaining
            // calls and jumps to the catch.
            PendingEvidenceQueue.validate(ctx)
            PendingEvidenceQueue.schedule(ctx)
            PendingLocationQueue.schedule(ctx)
            PendingTaskEventQueue.schedule(ctx)
            refreshKey.intValue++
        } catch (e: OfflineQueueStateException) {
            Toast.makeText(
                ctx,
                e.message ?: "凭证处理失败，原记录已保留",
                Toast.LENGTH_LONG
            ).show()
            // The counter is bumped on failure too, so state read through it refreshes either way.
            refreshKey.intValue++
        }
    }
}
